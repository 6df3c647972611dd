/*
 * Ties a stock-count document into the shared workflow base class by offering approval schemes,
 * filling the workflow data from the document header and reacting to approval events. initData
 * copies the document number, remark, department and warehouse codes, and a subject line into the
 * workflow data, and marks the flow finished when the header status is already 1. On approval it
 * asks the local stock service to update the document. On rejection it moves a status-2 document
 * back to 0 and messages the applicant. The notification hooks send messages that link to the
 * document's edit page, and prototype scope gives each use its own instance.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.my.forms.WorkflowSchemeByDept;
import site.diteng.common.my.forms.WorkflowSchemeByStockCW;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.entity.Tranc2hEntity;

@Component
@Scope("prototype")
@LastModified(name = "陈晓", date = "2023-11-30")
public class WorkFlowAE extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // Two schemes are offered, one by department and one by warehouse; initData sets the dept_
        // and cwcode_ options carrying those two values.
        return List.of( //
                WorkflowSchemeByDept.class, //
                WorkflowSchemeByStockCW.class);
    }

    /**
     * 构建盘点单的工作流数据
     */
    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) {
        data.setTb(TBType.AE.name());
        String tbNo = cdsTranH.getString("TBNo_");
        double nums = cdsTranH.getDouble("Nums_");
        String deptCode = cdsTranH.getString("DeptCode_");
        String whCode = cdsTranH.getString("WHCode_");
        // The department name for the subject is looked up from its code through a batch entity
        // cache.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
        // The count difference is a double formatted with %s, so department "Sales", warehouse
        // "W01" and nums -3 give "...Sales...W01...-3.0".
        String subject = String.format(Lang.as("盘点部门：%s，盘点仓别：%s，盈亏数量：%s"), //
                deptName, whCode, nums);
        data.setOption("dept_", deptCode);
        data.setOption("cwcode_", whCode);
        // Only a header Status_ of exactly 1 marks the flow finished; 0, 2 or any other value
        // leaves it open for approval.
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        data.setTbNo(tbNo);
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // The status change is delegated to the local stock service; a failed call is rethrown
        // with the service's own message so the approver sees why.
        var svr = StockServices.TAppTranAE.updateStatus1.callLocal(this, //
                DataRow.of("TBNo_", tbNo));
        if (svr.isFail())
            throw new DataValidateException(svr.dataOut().message());
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws DataException {
        // A document number with no matching header stops the rejection with a WorkingException
        // naming that number.
        var entityH = EntityOne.open(this, Tranc2hEntity.class, tbNo)//
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("单据 %s 不存在"), tbNo)));
        // Rejection only acts on status 2; for any other status nothing is updated and no message
        // is sent.
        if (entityH.get().getStatus_() == 2) {
            entityH.update(item -> {
                item.setStatus_(0);
            });
            String subject = String.format(Lang.as("盘点单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());

            // The rejection reason and a link to the document go to the header's AppUser_, after
            // the status has already been reset.
            new MVDefaultSender(entityH.get().getAppUser_(), //
                    subject, String.format(Lang.as("拒签原因：%s"), checkRemark)) //
                    .append("<br/>") //
                    .append(String.format("%s<a href=\"TFrmTranAE.modify?tbNo=%s\">%s</a>", //
                            Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo)) //
                    .send(this);
        }
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The subject passed in becomes the message body, followed by a link to the document.
        new MVDefaultSender(flowUser, Lang.as("您有一条盘点审等待审核"), subject)
                .append("<br/>") //
                .append(String.format("%s<a href=\"TFrmTranAE.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo)) //
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // The result notice goes to the given userCode with the same document link.
        new MVDefaultSender(userCode, Lang.as("盘点审核结果通知"), String.format(Lang.as("盘点单 %s 已经审核通过"), tbNo)) //
                .append("<br/>") //
                .append(String.format("%s<a href=\"TFrmTranAE.modify?tbNo=%s\">%s</a>", //
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo)) //
                .send(this);
    }
}
