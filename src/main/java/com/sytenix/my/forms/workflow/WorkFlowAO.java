/*
 * Drives approval of "other inbound" stock documents (TB type AO). initData builds a subject from
 * the warehouse code and total amount and records whether Status_ is 1. No scheme or rule lists
 * are overridden in this class, so routing follows whatever the CustomWorkflow base provides.
 * onPass sets status 1 through StockServices SvrTranAO.update_status. onFail reads the TranC2H
 * header with a MysqlQuery and reverts status 2 to 0, and the notify hooks message approvers and
 * the applicant with a FrmTranAO.modify link.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.StockServices;

@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-30")
public class WorkFlowAO extends CustomWorkflow {

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        data.setTb(TBType.AO.name());

        // The double is put into the subject through %s as it is, so 1500 shows as "1500.0".
        var amount = cdsTranH.getDouble("TOriAmount_");
        var whCode = cdsTranH.getString("WHCode_");

        // 其它入库审核单
        var subject = String.format(Lang.as("入库仓别：%s，总金额：%s"), whCode, amount);
        // There is no early return here, so tbNo, subject and remark are filled even when the
        // document is already effective.
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        data.setTbNo(cdsTranH.getString("TBNo_"));
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        new MVDefaultSender(flowUser, Lang.as("您有一条其它入库单等待审核"), subject)
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranAO.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode, Lang.as("其它入库单审核结果通知"),
                String.format(Lang.as("其它入库单 %s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranAO.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // 调用内部服务，修改入库单状态
        var svr = StockServices.SvrTranAO.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1));
        // A failed update is rethrown with the service's message, so the caller sees the failure.
        if (svr.isFail())
            throw new DataValidateException(svr.dataOut().message());
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        // The header is looked up by both corporation and document number, each passed through
        // quoteValue before it goes into the SQL text.
        var ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranC2H");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", quoteValue(this.getCorpNo()), quoteValue(tbNo));
        ds.open();
        // 检查凭证是否存在
        if (ds.eof()) {
            // An empty result means no header for this corporation and number.
            throw new TBNoNotFindException(tbNo);
        }

        // 检查凭证状态，必须是送签状态
        if (ds.getInt("Status_") == 2) {
            // Only a document at status 2 is changed: it goes back to 0, stamped with the current
            // user and time, and post writes the edit.
            ds.edit();
            ds.setValue("Status_", 0);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
            // 准备发送消息
            var subject = String.format(Lang.as("其它入库单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
            // AppUser_ is read from the same row after post; the rejection notice goes to this
            // applicant.
            var userCode = ds.getString("AppUser_");
            new MVDefaultSender(userCode, subject, String.format(Lang.as("拒签原因：%s"), checkRemark))
                    .append("<br/>")
                    .append(String.format("%s<a href=\"FrmTranAO.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                    .send(this);
        }
    }

    /**
     * Escapes for a single-quoted SQL literal. Backslashes are doubled first so the escapes added
     * for quotes are not doubled again, e.g. a'b\ becomes a\'b\\. A null value returns null.
     */
    private static String quoteValue(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
