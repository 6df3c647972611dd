/*
 * Runs the approval workflow for RN documents, which the messages call purchase temporary receipts
 * (采购暂收单), and works through PurReceiptHEntity rather than raw SQL. initData maps the header
 * entity to WorkflowData with a subject of supplier short name and document date. onNotifyNextUser
 * and onAfterPass send messages linking to FrmTranRN.modify. onPass asks the stock service to set
 * status 1, and onFail reverts status 2 to 0 and tells the last updater the reason.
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

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.pur.entity.PurReceiptHEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.StockServices;

@Component
@Scope("prototype")
@LastModified(name = "陈华", date = "2024-01-19")
public class WorkFlowRN extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // The list is empty, so no approval scheme is offered for this document type.
        return List.of();
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        PurReceiptHEntity entity = cdsTranH.asEntity(PurReceiptHEntity.class);

        data.setTb(TBType.RN.name());

        // Status 1 is the value onPass asks the stock service to write, so an already approved
        // receipt starts finished.
        data.setFinish(entity.getStatus_() == 1);

        data.setTbNo(entity.getTb_no_());

        String supCode = entity.getSup_code_();
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        // The subject carries only the supplier short name and the document date, with no amounts.
        data.setSubject(String.format(Lang.as("供应商简称：%s， 日期：%s"),
                supList.getOrDefault(SupInfoEntity::getShortName_, supCode), entity.getTb_date_()));
        data.setRemark(entity.getRemark_());
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The message body is the subject built in initData, followed by a link to the receipt.
        new MVDefaultSender(flowUser, Lang.as("您有一条采购暂收单等待审核"), subject)
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranRN.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode, Lang.as("采购暂收单审核结果通知"),
                String.format(Lang.as("采购暂收单%s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranRN.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
        ServiceSign svr = StockServices.SvrTranRN.updateStatus
                .callLocal(this, DataRow.of("tb_no_", tbNo, "status_", 1));
        // A failed service call becomes a DataQueryException carrying the service's message.
        if (svr.isFail()) {
            throw new DataQueryException(svr.dataOut().message());
        }
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        // 更新单据状态
        EntityOne<PurReceiptHEntity> head = EntityOne.open(this, PurReceiptHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // Only status 2 is reverted to 0, through the entity update. Any other status is left
        // alone and no message is sent.
        if (head.get().getStatus_() == 2) {
            head.update(item -> item.setStatus_(0));
            // No message is sent when the creator is the fixed user code 99900101. Otherwise it
            // goes to update_user_, which is read after the update has been applied.
            if (!"99900101".equals(head.get().getCreate_user_())) {
                String subject = String.format(Lang.as("采购暂收单 %s 已被 %s 拒签"), tbNo, getSession().getUserName());
                new MVDefaultSender(head.get().getUpdate_user_(), subject,
                        String.format(Lang.as("拒签原因：%s"), checkRemark))
                        .append("<br/>")
                        .append(String.format("%s<a href=\"FrmTranRN.modify?tbNo=%s\">%s</a>",
                                Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                        .send(this);
            }
        }
    }


}
