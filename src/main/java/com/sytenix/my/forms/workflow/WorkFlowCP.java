/*
 * Handles approval of accounts-payable statement bills. initData summarises the supplier short
 * name and amount into WorkflowData, and the hooks move the bill between TBStatusEnum states.
 * Passing asks the finance service to set 已生效. A rejection moves a bill in 已送签 back to 未生效 and
 * notifies its applicant. Each notice links to the bill's edit page by tbNo. Approval uses the
 * amount-based scheme, and getRules replaces the inherited rule list with five rule classes.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.ap.entity.CPBillHEntity;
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
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.FinanceServices;

@Component
@Scope(scopeName = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class WorkFlowCP extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // The amount-based scheme is the only one; the amount_ option set in initData holds the
        // matching figure.
        return List.of(WorkflowSchemeByAmount.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) {
        data.setTb(TBType.CP.name());
        String tbNo = cdsTranH.getString("TBNo_");
        // One formatted string serves both the subject and the amount_ option.
        String amount = Utils.formatFloat("0.##", cdsTranH.getDouble("Amount_"));
        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(this, SupInfoEntity.class);
        // The supplier short name is looked up by SupCode_, and the cache receives that code as
        // its key.
        String subject = String.format(Lang.as("应付对象：%s，应付金额：%s"),
                supBatch.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("SupCode_")), // 应付对象
                amount);
        data.setOption("amount_", amount);
        // The bill counts as finished when Status_ maps to 已生效, the same value onPass requests.
        data.setFinish(cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效);
        data.setTbNo(tbNo);
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The body names the current session user as the previous approver, and the subject passed
        // in is not used.
        new MVDefaultSender(flowUser,
                Lang.as("您有一笔应付对账单等待审核"),
                String.format(Lang.as("上一个审批人为：%s"), getSession().getUserName())) //
                .append("<br/>") //
                .append(String.format("%s<a href=\"FrmTranCPBill.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："),
                        tbNo, tbNo)) //
                .send(this);
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // The enum constant itself is put into the DataRow, not a number.
        var svr = FinanceServices.SvrTranCPBill.updateStatus.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_",
                TBStatusEnum.已生效));
        if (svr.isFail()) {
            // A failed update turns the service's message into a DataValidateException.
            throw new DataValidateException(svr.dataOut().message());
        }
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode, Lang.as("应付对账单审核结果通知"),
                String.format(Lang.as("应付对账单： %s 已经审核通过"), tbNo)) //
                .append("<br/>") //
                .append(String.format("%s<a href=\"FrmTranCPBill.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："),
                        tbNo, tbNo)) //
                .send(this);
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws DataException {
        EntityOne<CPBillHEntity> entityH =
                EntityOne.open(this, CPBillHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        CPBillHEntity cpbill = entityH.get();
        // Only a bill in 已送签 is moved back and notified; any other status is left alone silently.
        if (cpbill.getStatus_() == TBStatusEnum.已送签) {
            entityH.update(item -> item.setStatus_(TBStatusEnum.未生效));
            String subject = String.format(Lang.as("应付对账单 %s 已被 %s 拒签"), tbNo, getSession().getUserName());
            // The applicant comes from the entity read before the update, and the rejecting user's
            // name comes from the session.
            new MVDefaultSender(cpbill.getAppUser_(), subject, String.format(Lang.as("拒签原因：%s"),
                    checkRemark)) //
                    .append("<br/>") //
                    .append(String.format("%s<a href=\"FrmTranCPBill.modify?tbNo=%s\">%s</a>",
                            Lang.as("点击单号可进入单据明细页面："), tbNo,
                            tbNo)) //
                    .send(this);
        }
    }

    @Override
    public List<Class<? extends WorkflowRuleImpl>> getRules() {
        // The list is fixed; the other two flows in this package keep whatever rules the base
        // class provides.
        return List.of(WorkflowUser.class, // 指定人员
                WorkflowDeptJob.class, // 部门相同岗位人员
                WorkflowBasisUser.class, // 按单据中的指定人员
                WorkflowBasisDept.class,
                WorkflowParentUser.class
        );
    }
}
