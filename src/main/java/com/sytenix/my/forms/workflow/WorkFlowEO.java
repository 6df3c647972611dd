/*
 * Adapts the generic CustomWorkflow to over-requisition requests that are read from a TranEOH
 * header row. initData turns the header into workflow data: type EO, the number, a finished flag
 * when status_ is 1, a subject made from the creator's name, the department name and the warehouse
 * code, and the remark. The approval hooks then act on that number. onPass asks the SvrTranEO
 * service to set status 1, and onFail resets a status 2 header to 0 and tells its creator. The two
 * notify hooks send the next approver, or a given user, a link back to the form.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.stock.entity.TranEOHEntity;

@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2023-11-30")
public class WorkFlowEO extends CustomWorkflow {

    /**
     * Returning an empty list offers no approval schemes for this document type, while the expense
     * workflow offers amount and department schemes.
     */
    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of();
    }

    // 初始化流程数据
    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        // 用户缓存，用于获取申领人名字
        UserList userList = SpringBean.get(UserList.class);
        // 设置可以查询的业务流程
        data.setTb(TBType.EO.name());
        // 单号
        String tbNo = cdsTranH.getString("tb_no_");
        // 是否已审核
        data.setFinish(cdsTranH.getInt("status_") == 1);
        // 获取单据部门信息
        BatchCache<DeptEntity> deptMap = EntityQuery.findBatch(this, DeptEntity.class);
        // 主题
        String subject = String.format(Lang.as("申领人：%s，申领部门：%s，申领仓别：%s")
                , userList.getName(cdsTranH.getString("create_user_")),
                deptMap.getOrDefault(DeptEntity::getName_, cdsTranH.getString("dept_code_")),
                cdsTranH.getString("wh_code_"));
        // 设置主题
        data.setSubject(subject);
        // 设置备注
        data.setRemark(cdsTranH.getString("remark_"));
        // 设置单号
        data.setTbNo(tbNo);
    }

    // 通知下一级主管审核
    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The subject passed in becomes the message body. It is followed by a link whose target
        // and visible text are both the number, so tbNo EO001 gives FrmTranEO.modify?tbNo=EO001
        // labelled EO001.
        new MVDefaultSender(flowUser, Lang.as("您有一条超领申请等待审核"), subject).append("<br/>")
                .append(String.format("%s<a href=\"FrmTranEO.modify?tbNo=%s\">%s</a>"
                        , Lang.as("点击单号可进入单据明细页面：")
                        , tbNo, tbNo))
                .send(this);
    }

    // 审核通过后通知
    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // userCode only picks the recipient; the body names just the document number and its link.
        new MVDefaultSender(userCode, Lang.as("超领申请审核结果通知")
                , String.format(Lang.as("超领申请%s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranEO.modify?tbNo=%s\">%s</a>"
                        , Lang.as("点击单号可进入单据明细页面：")
                        , tbNo, tbNo))
                .send(this);
    }

    // 审核通过 ( 修改单据状态 )
    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // Status 1 is the value that initData reads as finished.
        ServiceSign svr = ManufactureServices.SvrTranEO.update_status.callLocal(this, DataRow.of(
                "TBNo_", tbNo, "Status_", 1));
        // A failed call is rethrown with the service's own message, so the approval step fails and
        // does not report success.
        if (svr.isFail()) {
            throw new DataValidateException(svr.dataOut().message());
        }
    }

    // 拒签
    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        // Loading by tbNo throws TBNoNotFindException when no header exists, so the status check
        // below always has a row to read.
        EntityOne<TranEOHEntity> head = EntityOne.open(this, TranEOHEntity.class, tbNo)   //查询领料单主表
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));

        // Only a header at status 2 is reset to 0; any other status leaves the header unchanged
        // and sends no message.
        if (head.get().getStatus_() == 2) {
            head.update( item -> item.setStatus_(0)); //修改领料单主表状态

            // 通知制单人
            if (!"99900101".equals(head.get().getCreate_user_())) {

                // The rejecter's name comes from the current session, so the subject names whoever
                // performs the rejection.
                String subject = String.format(Lang.as("超领申请单 %s 已被 %s 拒签"), tbNo,
                        this.getSession().getUserName());
                new MVDefaultSender(head.get().getCreate_user_(), subject,
                        String.format(Lang.as("拒签原因：%s"),
                                checkRemark)).append("<br/>")
                        .append(String.format("%s<a href=\"FrmTranEO.modify?tbNo=%s\">%s</a>"
                                , Lang.as("点击单号可进入单据明细页面：")
                                , tbNo, tbNo))
                        .send(this);
            }
        }
    }
}
