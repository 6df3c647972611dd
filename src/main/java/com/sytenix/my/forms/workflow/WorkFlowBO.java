/*
 * Adapts the stock-issue document whose header sits in TranC2H to the shared CustomWorkflow
 * approval flow. initData copies the header's number, status and remark into WorkflowData, plus a
 * subject built from warehouse and total amount. onPass sets the header to status 1 through the
 * local SvrTranBO.update_status service. onFail puts a status-2 header back to status 0 and
 * messages the applicant. The other two hooks only send messages that link to the FrmTranBO.modify
 * page.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.StockServices;

/**
 * Prototype scope makes Spring build a fresh instance on every lookup instead of sharing one.
 */
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-30")
public class WorkFlowBO extends CustomWorkflow {

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        data.setTb(TBType.BO.name());
        double amount = cdsTranH.getDouble("TOriAmount_");
        String whCode = cdsTranH.getString("WHCode_");
        // The amount is a double formatted with %s, so 1200.5 shows as "1200.5" and 100 shows as
        // "100.0".
        String subject = String.format(Lang.as("出库仓别：%s，总金额：%s"), whCode, amount);
        // Only status 1 counts as finished; it is the same value onPass writes.
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        data.setTbNo(cdsTranH.getString("TBNo_"));
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The subject built in initData becomes the message body, followed by a link whose query
        // parameter and text are both the document number.
        new MVDefaultSender(flowUser, Lang.as("您有一条其它出库单等待审核"), subject)
                .append("<br/>").append(String.format("%s<a href=\"FrmTranBO.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode, Lang.as("其它出库单审核结果通知"), String.format(Lang.as("其它出库单 %s 已经审核通过"), tbNo))
                .append("<br/>").append(String.format("%s<a href=\"FrmTranBO.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // A failed service result is rethrown with the service's own message, so the caller sees
        // why the status change was refused.
        ServiceSign svr = StockServices.SvrTranBO.update_status.callLocal(this,
                DataRow.of("TBNo_", tbNo, "Status_", 1));
        if (svr.isFail()) {
            throw new DataValidateException(svr.dataOut().message());
        }
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranC2H");
        // The lookup is limited to the current corporation as well as the document number.
        ds.addWhere().eq("CorpNo_", getCorpNo())
                .eq("TBNo_", tbNo).build();
        ds.open();
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("单据 %s 不存在！"), tbNo));
        }
        // Only a header at status 2 is reset to 0 and its applicant notified; any other status
        // leaves the row unchanged and sends nothing.
        if (ds.getInt("Status_") == 2) {
            ds.edit();
            ds.setValue("Status_", 0);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            // 通知申请人
            String subject = String.format(Lang.as("其它出库单 %s 已被 %s 拒签"), tbNo, getSession().getUserName());
            // The applicant is read from the same current row after post, so the notice goes to
            // whoever is stored in AppUser_.
            String userCode = ds.getString("AppUser_");
            new MVDefaultSender(userCode, subject, String.format(Lang.as("拒签原因：%s"), checkRemark))
                    .append("<br/>").append(String.format("%s<a href=\"FrmTranBO.modify?tbNo=%s\">%s</a>",
                            Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                    .send(this);
        }
    }

}
