/*
 * Adapts the supply requisition document (ChargeOfficeSupplyH) to CustomWorkflow, using the
 * department-based scheme. initData fills WorkflowData and stores the header's DeptCode_ as the
 * dept_ option. It stops early when the document is already finished. onPass sets status 1 through
 * FinanceServices.SvrChargeTranBU.update_status. onFail loads the header only to find the
 * applicant to notify, and changes no status. The notification hooks link to
 * FrmChargeTranBU.modify.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.charge.entity.ChargeOfficeSupplyHEntity;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.my.forms.WorkflowSchemeByDept;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.FinanceServices;

@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-30")
public class WorkFlowBU extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // Only one scheme is offered; initData supplies its dept_ option from DeptCode_.
        return List.of(WorkflowSchemeByDept.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        data.setTb(TBType.BU.name());
        String tbNo = cdsTranH.getString("TBNo_");
        data.setTbNo(tbNo);
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        // A finished document returns here, so subject, remark and the dept_ option are left
        // unset.
        if (data.finish()) {
            return;
        }

        // These empty defaults are always replaced, because both branches below assign label and
        // code.
        String text = "";
        String code = "";
        // Device operators get the vehicle code from TransferCode_ in the subject, while others
        // get the applicant code from HCode_. For example, a non-operator with HCode_ "A01" gets
        // the applicant label, then "A01", then the TBDate_ text.
        if (DitengCommon.isQFDeviceOperator(this)) {
            text = Lang.as("申请车辆");
            code = cdsTranH.getString("TransferCode_");
        } else {
            text = Lang.as("申请人");
            code = cdsTranH.getString("HCode_");
        }
        String subject = "";
        subject = String.format(Lang.as("%s： %s, 申请日期： %s"), text, code, cdsTranH.getString("TBDate_"));
        data.setOption("dept_", cdsTranH.getString("DeptCode_"));

        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("remark_"));
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // A failed status update is rethrown with the service message rather than ignored.
        ServiceSign svr = FinanceServices.SvrChargeTranBU.update_status.callLocal(this,
                DataRow.of("Status_", 1,
                        "TBNo_", tbNo));
        if (svr.isFail()) {
            throw new DataValidateException(svr.dataOut().message());
        }
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws DataException {
        // A missing header raises TBNoNotFindException before any message is built.
        var entityH = EntityOne.open(this, ChargeOfficeSupplyHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // 通知申请人
        String subject = String.format(Lang.as("物品领用单 %s 已被 %s 拒签"), tbNo, getSession().getUserName());
        String userCode = entityH.get().getAppUser_();
        new MVDefaultSender(userCode, subject, String.format(Lang.as("拒签原因：%s"), checkRemark))
                .append("<br/>")
                .append("%s<a href=\"FrmChargeTranBU.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："),
                        tbNo, tbNo)
                .send(this);
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The subject parameter is not used; title and body are fixed text, and the body names the
        // current session user as the previous approver.
        new MVDefaultSender(flowUser, Lang.as("您有一条物品领用单等待审核"), Lang.as("您有一条物品领用单等待审核"))
                .append("<br/>")
                .append(Lang.as("上一个审批人为：%s"), getSession().getUserName())
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmChargeTranBU.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // The approved notice goes to the given user code with the same detail-page link as the
        // other messages.
        new MVDefaultSender(userCode, Lang.as("物品领用单审核结果通知"), String.format(Lang.as("物品领用单%s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmChargeTranBU.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

}
