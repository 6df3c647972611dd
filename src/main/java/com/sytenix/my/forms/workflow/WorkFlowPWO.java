/*
 * Runs sign-off for production evaluation orders (ProductionWorkOrderEntity) with no schemes.
 * initData maps the header row to the entity and fills WorkflowData with a subject of order date,
 * delivery date, customer code and creator name. A status code of 1 marks a finished order: onPass
 * writes 1 through TradeServices, and onFail moves an order at 2 back to 0 and tells the creator.
 * The notify hooks send messages that link to FrmProductionWorkOrder.modify.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.make.entity.ProductionWorkOrderEntity;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.TradeServices;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-03-02")
public class WorkFlowPWO extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // An empty immutable list: this workflow declares no scheme classes.
        return List.of();
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        // The UserList bean turns the creator's user code into a display name for the subject.
        UserList userList = SpringBean.get(UserList.class);
        ProductionWorkOrderEntity entity = cdsTranH.asEntity(ProductionWorkOrderEntity.class);
        data.setTb(TBType.PWO.name());
        // Finished only when the status code is 1, the same value onPass writes.
        data.setFinish(entity.getStatus_() == 1);
        data.setTbNo(entity.getTb_no_());
        // The customer appears as its code, and the creator as a name looked up through UserList.
        data.setSubject(String.format(Lang.as("下单日期：%s， 交货日期：%s， 客户名称编码：%s， 制单人：%s"), entity.getTb_date_(), entity.getReceive_date_(), entity.getCus_code_(), userList.getName(entity.getCreate_user_())));
        data.setRemark(entity.getRemark_());
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // Unlike the other messages, the body is the subject built in initData, so the approver
        // sees dates, customer and creator before the link.
        new MVDefaultSender(flowUser, Lang.as("您有一条生产评估单等待审核"), subject)
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmProductionWorkOrder.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode,
                Lang.as("生产评估单审核结果通知"),
                String.format(Lang.as("生产评估单 %s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmProductionWorkOrder.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);

    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
        // elseThrow turns a failed status update into an exception, so a pass is never recorded
        // silently.
        TradeServices.SvrProductionWorkOrder.updateStatus.callLocal(this, DataRow.of(
                "tb_no_", tbNo,
                "status_", 1
        )).elseThrow();
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        // Opens the order by its number and throws TBNoNotFindException when none exists.
        EntityOne<ProductionWorkOrderEntity> head = EntityOne
                .open(this, ProductionWorkOrderEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // Only an order at status 2 is reset to 0; any other status leaves the row unchanged and
        // sends no notice.
        if (head.get().getStatus_() == 2) {
            head.update(item -> item.setStatus_(0));
            // No refusal notice is sent when the creator code equals this literal code.
            if (!"99900101".equals(head.get().getCreate_user_())) {
                String subject = String.format(Lang.as("生产评估单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
                // The subject names the order and the current session user; the body gives
                // checkRemark as the refusal reason.
                new MVDefaultSender(head.get().getCreate_user_(), subject, String.format(Lang.as("拒签原因：%s"), checkRemark))
                        .append("<br/>")
                        .append(String.format("%s<a href=\"FrmProductionWorkOrder.modify?tbNo=%s\">%s</a>",
                                Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                        .send(this);
            }
        }
    }
}
