/*
 * Runs asset purchase requests through the shared approval workflow. initData copies the request
 * header into WorkflowData: its number and finished flag, a subject built from cached department
 * and requester names, the supplier and the amount, and the dept_ and amount_ options. initUsers
 * adds one approver taken from a corporate option. On approval, onPass asks a finance service to
 * set the header status to 1. On rejection, onFail resets a header that is in status 2 back to 0
 * and messages the applicant, and the other callbacks send messages that link to the request page.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.options.corp.TranFBWorkFlowUser;
import site.diteng.common.my.forms.WorkflowSchemeByAmount;
import site.diteng.common.my.forms.WorkflowSchemeByDept;
import site.diteng.common.my.forms.WorkflowSchemeByDeptAmount;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.other.workflow.WorkflowUsers;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.sign.FinanceServices;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so instances are not shared
 * between lookups.
 */
@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2023-11-30")
public class WorkFlowFB extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // Three schemes are offered, and List.of returns an immutable list that callers cannot add
        // to.
        return List.of(WorkflowSchemeByAmount.class, WorkflowSchemeByDept.class, WorkflowSchemeByDeptAmount.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        // The document type is fixed to FB for every request handled here.
        data.setTb(TBType.FB.name());
        // 标记已结单情况
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        // 单号
        String tbNo = cdsTranH.getString("TBNo_");
        // 请购人 部门
        String deptCode = cdsTranH.getString("DeptCode_");
        // 请购人
        String userCode = cdsTranH.getString("UserCode_");
        // The number is stored unchanged, and the callbacks below receive it back as tbNo to find
        // the header again.
        data.setTbNo(tbNo);
        // Resolves the requester's display name from the user code for the subject line.
        BatchCache<PhrEntity> phr = EntityQuery.findBatch(this, PhrEntity.class);
        String userName = phr.getOrDefault(PhrEntity::getName_, userCode);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Resolves the department name the same way. The code itself, not this name, goes into the
        // dept_ option.
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
        // 主题
        String subject = String.format(Lang.as("请购部门：%s，请购人：%s，供应商：%s，金额：%s"), //
                deptName, userName, cdsTranH.getString("SupName_"), cdsTranH.getDouble("TOriAmount_"));
        // dept_ keeps the raw department code, while the subject shows the name.
        data.setOption("dept_", deptCode);
        // 金额
        data.setOption("amount_", cdsTranH.getString("TOriAmount_"));
        // 设置主题
        data.setSubject(subject);
        // The header remark is copied as is.
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    @Override
    protected void initUsers(WorkflowUsers users, WorkflowData data) throws DataException {
        // The approver is read from the TranFBWorkFlowUser option on every call, so a change to
        // that option applies to the next request.
        String manager = Application.getBean(TranFBWorkFlowUser.class).getValue(this);
        users.addUser(manager, false);
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // Writes status 1, the same value initData treats as finished, through a local call to the
        // finance service.
        var svr = FinanceServices.SvrWareTranFB.update_status.callLocal(this, //
                DataRow.of("TBNo_", tbNo, //
                        "Status_", 1));
        // A failed update is raised with the service's own message, so the pass is not treated as
        // done.
        if (svr.isFail()) {
            throw new DataValidateException(svr.dataOut().message());
        }
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws TBNoNotFindException, UserNotFindException {
        // Reads the header from ware_fbh by the current corporation and the request number.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "ware_fbh");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", //
                getCorpNo(), tbNo);
        ds.open();
        // A missing header raises an error instead of being skipped.
        if (ds.eof())
            throw new TBNoNotFindException(tbNo);
        // Only a header in status 2 is reset and its applicant told. Any other status leaves the
        // row alone and sends nothing, so a second rejection after the reset to 0 does nothing.
        if (ds.getInt("Status_") == 2) {
            // 退回至未生效状态
            ds.edit();
            ds.setValue("Status_", 0);
            // The rejecting user and the current time are recorded as the last update.
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            // The reset is saved before the message goes out, so a failed send still leaves the
            // status changed.
            ds.post();
            // 发邮件给申请人
            String subject = String.format(Lang.as("资产请购单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
            // The recipient is the AppUser_ column, not the UserCode_ that initData used for the
            // requester name.
            String userCode = ds.getString("AppUser_");
            // The body gives the rejection reason and a relative link to FrmWareTranFB.modify,
            // with the number as both the query value and the link text.
            new MVDefaultSender(userCode, subject, //
                    String.format(Lang.as("拒签原因：%s"), checkRemark)) //
                    .append("<br/>").append(String.format("%s<a href=\"FrmWareTranFB.modify?tbNo=%s\">%s</a>", //
                            Lang.as("点击单号可进入单据明细页面："), //
                            tbNo, tbNo)) //
                    .send(this);
        }
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The next approver gets a fixed title, and the body reuses the subject passed in.
        new MVDefaultSender(flowUser, //
                Lang.as("您有一条资产请购单等待审核"), //
                subject) //
                .append("<br/>").append(String.format("%s<a href=\"FrmWareTranFB.modify?tbNo=%s\">%s</a>", //
                        Lang.as("点击单号可进入单据明细页面："), //
                        tbNo, tbNo)) //
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // userCode receives the result notice with the same detail-page link.
        new MVDefaultSender(userCode, Lang.as("资产请购单审核结果通知"), //
                String.format(Lang.as("资产请购单 %s 已经审核通过"), tbNo)) //
                .append("<br/>").append(String.format("%s<a href=\"FrmWareTranFB.modify?tbNo=%s\">%s</a>", //
                        Lang.as("点击单号可进入单据明细页面："), //
                        tbNo, tbNo)) //
                .send(this);
    }

}
