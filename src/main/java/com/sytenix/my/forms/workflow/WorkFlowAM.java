/*
 * Drives approval of a production material-return document (TB type AM). initData turns the
 * document's header row into WorkflowData, and routing goes by department through
 * WorkflowSchemeByDept. The CustomWorkflow base then calls the hooks as reviewers act.
 * onNotifyNextUser messages the next approver, and onPass sets the document's Status_ to 1 through
 * the local update_status service. onAfterPass tells a user the document passed, while onFail
 * reverts a document at status 2 to 0 and messages its applicant; each message links to
 * TFrmTranAM.modify with the document number.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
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
 * Prototype scope makes the Spring container hand out a new instance on each lookup instead of one
 * shared bean.
 */
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-30")
public class WorkFlowAM extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // Department routing is the only scheme offered; initData supplies the department code
        // under the "dept_" option.
        return List.of(WorkflowSchemeByDept.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) {
        data.setTb(TBType.AM.name());

        var tbNo = cdsTranH.getString("TBNo_");
        var manageNo = cdsTranH.getString("ManageNo_");
        var deptCode = cdsTranH.getString("DeptCode_");
        var remark = cdsTranH.getString("Remark_");

        // Status_ 1 marks the document as already effective. In that case the method returns here,
        // so the finished data carries only its TB type and finish flag, without tbNo, subject or
        // the "dept_" option.
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        if (data.finish())
            return;

        // 取得部门名称
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // When no department name is found, the raw code is used instead, so a code "D01" with no
        // match shows as "D01" in the subject.
        var deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);

        var subject = String.format(Lang.as("退料部门：%s，管理编号：%s，备注：%s"), deptName, manageNo, remark);
        data.setOption("dept_", deptCode);
        data.setTbNo(tbNo);
        data.setSubject(subject);
        data.setRemark(remark);
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // 调用内部服务，修改退料单状态
        var svr = ManufactureServices.SvrTranAM.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1));
        // A failed status update is rethrown with the service's own message, so the caller sees
        // the failure instead of carrying on.
        if (svr.isFail())
            throw new DataValidateException(svr.dataOut().message());
    }

    /**
     * A missing Tranc2hEntity for tbNo raises TBNoNotFindException. Only status 2 (sent for
     * approval) is reset to 0 and answered with a notice; any other status leaves the record as it
     * is and sends nothing.
     */
    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws TBNoNotFindException, UserNotFindException {
        // 检查凭证是否存在
        var entityH = EntityOne.open(this, Tranc2hEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));

        // 检查凭证状态，必须是送签状态
        if (entityH.get().getStatus_() == 2) {
            // 修改状态为未生效
            entityH.update(item -> item.setStatus_(0));

            // 准备发送消息
            var subject = String.format(Lang.as("生产退料单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
            // The rejection notice goes to the document's applicant (AppUser_), not to the
            // reviewer who rejected it.
            var userCode = entityH.get().getAppUser_();
            new MVDefaultSender(userCode, subject, String.format(Lang.as("拒签原因：%s"), checkRemark))
                    .append("<br/>")
                    .append("%s<a href=\"TFrmTranAM.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo)
                    .send(this);
        }
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The caller-supplied subject becomes the message body, followed by a line break and a
        // link to the document.
        new MVDefaultSender(flowUser, Lang.as("您有一条生产退料单等待审核"), subject)
                .append("<br/>")
                .append(String.format("%s<a href=\"TFrmTranAM.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // userCode is the recipient chosen by the caller; the body states that tbNo has passed
        // review.
        new MVDefaultSender(userCode, Lang.as("生产退料单审核结果通知"),
                String.format(Lang.as("生产退料单 %s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"TFrmTranAM.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }
}
