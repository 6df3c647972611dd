/*
 * Runs approval for production material-requisition documents (生产领料单) on the CustomWorkflow base,
 * routed by department through WorkflowSchemeByDept. initData copies the header into WorkflowData,
 * storing the department code under dept_ and building a subject from the department name,
 * management number and remark. onPass sets status 1 through the manufacturing service, and onFail
 * reverts a pending document to 0 and tells the applicant why. onNotifyNextUser and onAfterPass
 * send messages that link to the document.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.my.forms.WorkflowSchemeByDept;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.stock.entity.Tranc2hEntity;

/**
 * Prototype scope gives each lookup of this bean its own instance.
 */
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-30")
public class WorkFlowBA extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of(WorkflowSchemeByDept.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) {
        data.setTb(TBType.BA.name());

        String tbNo = cdsTranH.getString("TBNo_");
        String manageNo = cdsTranH.getString("ManageNo_");
        String deptCode = cdsTranH.getString("DeptCode_");
        String remark = cdsTranH.getString("Remark_");

        // The department name comes from a DeptEntity batch cache keyed by deptCode.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);

        String subject = String.format(Lang.as("领料部门：%s，管理编号：%s，备注：%s"), deptName, manageNo, remark);

        data.setOption("dept_", deptCode);
        // Status 1 marks the data finished, but unlike WorkFlowAR and WorkFlowBC this method does
        // not return early, so number, subject and remark are still filled in.
        data.setFinish(cdsTranH.getInt("Status_") == 1);

        data.setTbNo(tbNo);
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // Status 1 is applied through the local service call rather than written directly, and a
        // failure is rethrown with the service's message.
        ServiceSign svr = ManufactureServices.TAppTranBA.update_status.callLocal(this,
                DataRow.of(
                        "TBNo_", tbNo, //
                        "Status_", 1)); // 已生效
        if (svr.isFail()) {
            throw new DataValidateException(svr.dataOut().message());
        }
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws UserNotFindException, TBNoNotFindException {
        // Status_: 0未生效, 1已生效, 2已送签
        EntityOne<Tranc2hEntity> entityH = EntityOne.open(this, Tranc2hEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // Only a document in status 2 is reset to 0 and reported to its applicant; any other
        // status leaves it untouched and sends nothing.
        if (entityH.get().getStatus_() == 2) {
            entityH.update(item -> item.setStatus_(0));

            String subject = String.format(Lang.as("生产领料单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
            new MVDefaultSender(entityH.get().getAppUser_(), subject,
                    String.format(Lang.as("拒签原因：%s"), checkRemark))
                    .append("<br/>")
                    .append(
                            String.format("%s<a href=\"TFrmTranBA.modify?tbNo=%s\">%s</a>",
                                    Lang.as("点击单号可进入单据明细页面："), tbNo,
                                    tbNo))
                    .send(this);
        }
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // Sends the next approver the prepared subject plus a link to the document's
        // TFrmTranBA.modify page.
        new MVDefaultSender(flowUser, Lang.as("您有一条生产领料单等待审核"), subject)
                .append("<br/>")
                .append(String.format("%s<a href=\"TFrmTranBA.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo,
                        tbNo))
                .send(this);

    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // Tells the given user the requisition passed, with the same link to the document.
        new MVDefaultSender(userCode, Lang.as("生产领料单审核结果通知"),
                String.format(Lang.as("生产领料单 %s 已经审核通过"), tbNo))
                .append("<br/>").append(String.format("%s<a href=\"TFrmTranBA.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo,
                        tbNo))
                .send(this);
    }
}
