/*
 * Drives the approval of expense reimbursement documents on top of CustomWorkflow. initData maps a
 * reimbursement header row into workflow data: type ER, the number, finished when Status_ is 1, a
 * subject with the claimant code, the amount and the tax, and the dept_ and amount_ options. The
 * three schemes offered (by amount, by department, by both) can select on those options. getRules
 * names five rule classes for finding approvers. onPass sets status 1 through the
 * SvrChargeReimbursed service, onFail reopens a status 2 document and tells its applicant, and the
 * notify hooks send links to FrmChargeReimbursed.modify.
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
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.my.forms.WorkflowBasisDept;
import site.diteng.common.my.forms.WorkflowBasisUser;
import site.diteng.common.my.forms.WorkflowDeptJob;
import site.diteng.common.my.forms.WorkflowParentUser;
import site.diteng.common.my.forms.WorkflowRuleImpl;
import site.diteng.common.my.forms.WorkflowSchemeByAmount;
import site.diteng.common.my.forms.WorkflowSchemeByDept;
import site.diteng.common.my.forms.WorkflowSchemeByDeptAmount;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.forms.WorkflowUser;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.FinanceServices;

@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2023-11-30")
public class WorkFlowER extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // These are the three schemes a reimbursement can be routed by; they rely on the dept_ and
        // amount_ options that initData sets.
        return List.of(WorkflowSchemeByAmount.class, WorkflowSchemeByDept.class, WorkflowSchemeByDeptAmount.class);
    }

    // 初始化流程数据
    @Override
    protected void initData(WorkflowData data, DataRow tbInfo) throws ServiceExecuteException, DataException {
        // 设置可以查询的业务流程
        data.setTb(TBType.ER.name());

        // 单号
        String tbNo = tbInfo.getString("TBNo_");
        data.setTbNo(tbNo);

        // 是否已审核
        data.setFinish(tbInfo.getInt("Status_") == 1);

        // 格式化传值(金额、税额)
        String amount = Utils.formatFloat("0.##", tbInfo.getDouble("Amount_"));
        // Both values are formatted with the pattern 0.## before use, so the subject and the
        // amount option carry the same text and not the raw double.
        String taxAmount = Utils.formatFloat("0.##", tbInfo.getDouble("TaxAmount_"));


        // 设置主题内容
        String subject = String.format(Lang.as("报销人：%s,金额：%s,税金：%s"),
                tbInfo.getString("HCode_"), amount, taxAmount);

        // 设置当前可控制的流程条件
        data.setOption("dept_", tbInfo.getString("DeptCode_"));
        // amount_ is stored as that formatted string, not as a number, so any scheme that reads it
        // receives the same text the subject shows.
        data.setOption("amount_", amount);


        // 设置主题
        data.setSubject(subject);
        // 设置备注
        data.setRemark(tbInfo.getString("Remark_"));
    }

    // 审核通过
    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // Status 1 matches the finished test in initData. A failed service call is rethrown with
        // its own message, so the approval does not complete.
        ServiceSign svr = FinanceServices.SvrChargeReimbursed.update_status.callLocal(this, DataRow.of("TBNo_",
                tbNo, "Status_", 1));
        if (svr.isFail()) {
            throw new DataValidateException(svr.dataOut().message());
        }
    }

    // 拒签
    @Override
    public void onFail(String tbNo, int it,String checkRemark) throws DataException {
        // Reads the header directly from t_charge_reimbursed_h, filtered by the current company as
        // well as the number. A number that belongs to another company is therefore treated as
        // missing.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_charge_reimbursed_h");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();

        if (ds.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        // Only status 2 is reset to 0, and the current user and time are stamped as the last
        // update. Any other status leaves the row as it is and sends nothing.
        if (ds.getInt("Status_") == 2) {
            ds.edit();
            ds.setValue("Status_", 0);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            // 通知申请人
            String subject = String.format(Lang.as("费用报销单 %s 已被 %s 拒签"), tbNo,
                    this.getSession().getUserName());
            // The applicant comes from AppUser_ of the row just saved. The message carries the
            // rejecter's session name and the remark.
            new MVDefaultSender(ds.getString("AppUser_"), subject,
                    String.format(Lang.as("拒签原因：%s"),
                            checkRemark)).append("<br/>")
                    .append(String.format("%s<a href=\"FrmChargeReimbursed.modify?tbNo=%s\">%s</a>"
                            , Lang.as("点击单号可进入单据明细页面：")
                            , tbNo, tbNo))
                    .send(this);
        }
    }

    // 通知下一级主管审核
    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The subject parameter is not used here: the title and the body are the same fixed
        // sentence, followed by the link to the document.
        new MVDefaultSender(flowUser,
                Lang.as("您有一张费用报销单等待审核"),
                Lang.as("您有一张费用报销单等待审核"))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmChargeReimbursed.modify?tbNo=%s\">%s</a>"
                        , Lang.as("点击单号可进入单据明细页面：") , tbNo, tbNo))
                .send(this);
    }

    // 审核通过后通知
    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode,
                Lang.as("费用报销审核结果通知"),
                String.format(Lang.as("费用报销%s 已经审核通过"), tbNo)).append("<br/>")
                .append(String.format("%s<a href=\"FrmChargeReimbursed.modify?tbNo=%s\">%s</a>"
                        ,  Lang.as("点击单号可进入单据明细页面：") , tbNo, tbNo))
                .send(this);
    }

    @Override
    public List<Class<? extends WorkflowRuleImpl>> getRules() {
        // Lists the five approver rule types this document type accepts.
        return List.of(WorkflowUser.class, WorkflowDeptJob.class, WorkflowBasisUser.class, WorkflowBasisDept.class, WorkflowParentUser.class);
    }

}
