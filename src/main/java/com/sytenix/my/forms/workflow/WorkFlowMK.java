/*
 * Runs approval of a production order from its header fields TBNo_, CusCode_, OutDate_, Status_
 * and Remark_. initData fills WorkflowData with type MK and a subject holding the number, customer
 * short name and planned delivery date. onNotifyNextUser and onAfterPass send messages linking to
 * TFrmTranMK.modify. onPass calls TradeServices.TAppTranOD.update_status with Status_ 1. onFail
 * reads OrdH directly, resets Status_ 2 to 0 and messages the AppUser_ user.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes Spring create a new instance for each request to the container.
 */
@Component
@Scope("prototype")
public class WorkFlowMK extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // No scheme classes are declared for production orders.
        return List.of();
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        String tbNo = cdsTranH.getString("TBNo_");
        // 获取客户代号，转换为客户简称
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The customer code is mapped to its short name through the batch cache before it is put
        // in the subject.
        String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_"));
        String subject = String.format(Lang.as("单号： %s 客户简称： %s 计划交期： %s"),
                tbNo, cusName, cdsTranH.getDatetime("OutDate_").toString());

        data.setTb(TBType.MK.name());
        data.setTbNo(tbNo);
        data.setSubject(subject);
        // Finished only when Status_ is 1, matching the value onPass writes.
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        new MVDefaultSender(flowUser, Lang.as("您有一条生产订单等待审核"), subject)
                .append("<br/>")
                .append(String.format("%s<a href=\"TFrmTranMK.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode, Lang.as("生产订单审核结果通知"),
                String.format(Lang.as("生产订单 %s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"TFrmTranMK.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
        // Sets Status_ to 1 through the local order status service; a failed call becomes a
        // DataValidateException with the service's message.
        ServiceSign svr = TradeServices.TAppTranOD.update_status.callLocal(this,
                DataRow.of("TBNo_", tbNo, "Status_", 1));
        if (svr.isFail())
            throw new DataValidateException(svr.dataOut().message());
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdH");
        // Filtering on both CorpNo_ and TBNo_ keeps the lookup inside the current company's
        // records.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        if (ds.eof())
            throw new TBNoNotFindException(tbNo);
        // Only Status_ 2 is reset; other states leave the row untouched and send nothing.
        if (ds.getInt("Status_") == 2) {
            // Reverts the status to 0 and stamps who changed it and when; post writes the row
            // before the message goes out.
            ds.edit();
            ds.setValue("Status_", 0);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            String subject = String.format(Lang.as("生产订单 %s 已被 %s 拒签"), tbNo, getSession().getUserName());
            // AppUser_ on the same row is the recipient of the rejection notice.
            String userCode = ds.getString("AppUser_");
            new MVDefaultSender(userCode, subject,
                    String.format(Lang.as("拒签原因：%s"), checkRemark))
                    .append("<br/>")
                    .append(String.format("%s<a href=\"TFrmTranMK.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                    .send(this);
        }
    }
}
