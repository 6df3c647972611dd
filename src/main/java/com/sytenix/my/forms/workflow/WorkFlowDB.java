/*
 * Runs the approval flow for outsourced purchase orders. initData stores the bill number, the
 * remark, a subject with the supplier's short name and the formatted amount, and an amount_
 * option. A Status_ of 1 marks the flow finished. A pass calls TAppTranDA.update_status with
 * Status_ 1. A rejection looks the bill up in PurH and, when Status_ is 2, resets it to 0 and
 * notifies the submitter. Every message links to FrmTranDB.modify.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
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
import site.diteng.common.my.forms.WorkflowSchemeByAmount;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.TradeServices;

/**
 * 委外订单审核
 */
@Component
@Scope("prototype")
@LastModified(name = "李四", date = "2023-11-30")
public class WorkFlowDB extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of(WorkflowSchemeByAmount.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        // 主表数据
        data.setTb(TBType.DB.name());
        String tbNo = cdsTranH.getString("TBNo_");
        String supCode = cdsTranH.getString("SupCode_");
        double amount = cdsTranH.getDouble("Amount_");
        // 数据存储
        data.setTbNo(tbNo);
        // Status_ 1 matches the value onPass sends, so an order that has already passed is flagged
        // finished.
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        // 标题
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        // The amount is formatted with at most two decimals, so 2000.0 appears as "2000". The
        // supplier short name comes from the batch cache keyed by SupCode_.
        String subject = String.format((Lang.as("供应商简称：%s，金额：%s")),
                sl.getOrDefault(SupInfoEntity::getShortName_, supCode), Utils.formatFloat("0.##", amount));
        data.setOption("amount_", Utils.formatFloat("0.##", amount));
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // 更新单据状态为正式生效
        ServiceSign svr = TradeServices.TAppTranDA.update_status
                .callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1));
        // If the update fails, the service's message is rethrown as a DataValidateException.
        if (svr.isFail())
            throw new DataValidateException(svr.dataOut().message());
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws TBNoNotFindException, UserNotFindException {
        // 已送签的单据改回未生效
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "PurH");
        // The where clause limits the lookup to the current corporation and this bill number.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        // No matching row means the bill number is unknown, so TBNoNotFindException is thrown.
        if (ds.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // Only Status_ 2 is reset, to 0 with the current user and time stamped. Any other status
        // leaves the row as is and sends no message.
        if (ds.getInt("Status_") == 2) {
            ds.edit();
            ds.setValue("Status_", 0);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
            String subject = String.format(Lang.as("委外采购订单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
            // 提示送签人重新修改
            String userCode = ds.getString("AppUser_");
            new MVDefaultSender(userCode, subject, String.format(Lang.as("拒签原因：%s"), checkRemark))
                    .append("<br/>")
                    .append(String.format("%s<a href=\"FrmTranDB.modify?tbNo=%s\">%s</a>",
                            Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                    .send(this);
        }
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The approver receives the subject built in initData as the message body, followed by a
        // link to the order.
        new MVDefaultSender(flowUser, Lang.as("您有一条委外采购订单等待审核"),
                subject)
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranDB.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode, Lang.as("委外采购订单审核结果通知"),
                String.format(Lang.as("委外采购订单 %s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranDB.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }
}
