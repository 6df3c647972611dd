/*
 * Drives approval of a customer complaint record through the CustomWorkflow base. initData turns
 * the complaint header into WorkflowData: subject, remark, record number, type KS and a finished
 * flag. onNotifyNextUser and onAfterPass only send messages, each linking to FrmTranKS.modify with
 * the record number. onPass asks the CRM complaint service to set status_ to 1. onFail resets a
 * status_ of 2 back to 0 and tells the creator the reason.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.crm.entity.CustomerComplaintHEntity;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.CrmServices;

/**
 * 客诉登记
 *
 */
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-30")
public class WorkFlowKS extends CustomWorkflow {

    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        CustomerComplaintHEntity head = cdsTranH.asEntity(CustomerComplaintHEntity.class);
        String partCode = head.getPart_code_();
        // 获取料代号，转换为料名称
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(this, PartinfoEntity.class);
        // Resolves partCode to the part description through the batch cache, so the subject shows
        // a readable name instead of the bare code.
        String partName = partList.getOrDefault(PartinfoEntity::getDesc_, partCode);
        // The link to the part maintenance page goes into the subject through %s, so its string
        // form is what ends up in the text.
        UIUrl partUrl = new UIUrl().setSite("TFrmPartInfo.modify").putParam("partCode", partCode).setText(partName);

        String subject = String.format(Lang.as("商品名称：%s，批号：%s，不良原因：%s"), partUrl, head.getLot_no_(), head.getCause_());

        // The flow counts as finished only when status_ is 1, the same value onPass writes; any
        // other value leaves it open.
        data.setFinish(head.getStatus_() == 1);
        data.setTbNo(head.getTb_no_());
        data.setSubject(subject);
        data.setRemark(head.getRemark_());
        data.setTb(TBType.KS.name());
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        new MVDefaultSender(flowUser, Lang.as("您有一条客诉登记等待审核"), subject)
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranKS.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode, Lang.as("客诉登记审核结果通知"),
                String.format(Lang.as("客诉登记%s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranKS.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
        // Runs the complaint status update in-process with status_ 1; a failed call is turned into
        // a DataQueryException carrying the service message, so the failure reaches the caller
        // instead of being ignored.
        ServiceSign svr = CrmServices.SvrTranKS.updateStatus.callLocal(this,
                DataRow.of("tb_no_", tbNo, "status_", 1));
        if (svr.isFail())
            throw new DataQueryException(svr.dataOut().message());
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        // Loads the header by record number and throws TBNoNotFindException when no row exists.
        var head = EntityOne.open(this, CustomerComplaintHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // Only a status_ of 2 is reset and reported; with any other status the rejection changes
        // nothing and nobody is messaged.
        if (head.get().getStatus_() == 2) {
            // 修改单据状态为：未审核
            head.update(item -> item.setStatus_(0));
            // 通知单据制单人
            if (!"99900101".equals(head.get().getCreate_user_())) {
                // The subject names the rejecting user from the current session, and the reason
                // text comes from checkRemark.
                String subject = String.format(Lang.as("客诉登记单 %s 已被 %s 拒签"), tbNo, getSession().getUserName());
                new MVDefaultSender(head.get().getCreate_user_(), subject,
                        String.format(Lang.as("拒签原因：%s"), checkRemark))
                        .append("<br/>")
                        .append(String.format("%s<a href=\"FrmTranKS.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                        .send(this);
            }
        }
    }
}
