/*
 * Runs sales-return documents through the shared workflow base class, with approval routed by
 * amount. When the customer credit-limit option is off, initData only sets the document type and
 * marks the flow finished. Otherwise it fills the amount option, a subject with the customer short
 * name and amount, and the finish flag from the header status. initUsers appends the configured
 * credit-line approver to the users the base class builds. Approval sets status 1 through the
 * trade service. Rejection edits the TranB2H header row directly in SQL and messages the
 * applicant, and the other hooks send notices linking to the document page.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.options.corp.CreditLineApproveUser;
import site.diteng.common.admin.services.options.corp.CusCreditLiit;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.WorkflowSchemeByAmount;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.other.workflow.WorkflowUsers;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.TradeServices;

@Component
@Scope("prototype")
@LastModified(name = "陈晓", date = "2023-11-30")
public class WorkFlowAG extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // The single amount-based scheme is the one the amount_ option set in initData is paired
        // with.
        return List.of(WorkflowSchemeByAmount.class);
    }

    /**
     * 构建销售退货单的工作流数据，未启用客户信用额度时直接结案
     */
    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) {
        data.setTb(TBType.AG.name());
        // With credit limits off, the early return leaves the document number, subject and remark
        // unset; only the type and the finished flag are filled.
        if (!CusCreditLiit.isOn(this)) {
            data.setFinish(true);
            return;
        }
        String tbNo = cdsTranH.getString("TBNo_");
        String cusCode = cdsTranH.getString("CusCode_");
        double tOriAmount = cdsTranH.getDouble("TOriAmount_");
        var cusBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
        String subject = String.format(Lang.as("客户简称：%s，本单金额：%s元"), //
                cusBatch.getOrDefault(CusInfoEntity::getShortName_, cusCode), Utils.formatFloat("0.##", tOriAmount));
        // String.valueOf keeps Java's double text, so 1250.5 becomes "1250.5" and 300 becomes
        // "300.0".
        data.setOption("amount_", String.valueOf(tOriAmount));
        // Status_ 1 counts as already approved; any other value keeps the flow open.
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        data.setTbNo(tbNo);
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    @Override
    protected void initUsers(WorkflowUsers users, WorkflowData data) throws DataException {
        // The base class fills users first, so the credit-line approver is added after them.
        super.initUsers(users, data);
        String manager = Application.getBean(CreditLineApproveUser.class).getValue(this);
        users.addUser(manager, false);
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // Status 1 is passed explicitly to the trade service; a failed call is rethrown with the
        // service's message.
        ServiceSign svr = TradeServices.TAppTranAG.update_status.callLocal(this, //
                DataRow.of("TBNo_", tbNo, "Status_", 1));
        if (svr.isFail())
            throw new DataValidateException(svr.dataOut().message());
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws DataException {
        var ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranB2H");
        // Filtering on CorpNo_ as well as TBNo_ restricts the lookup to the current company's
        // document with that number.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        // No matching row means the document number is unknown, and rejection stops with
        // TBNoNotFindException.
        if (ds.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // Only a document at status 2 is rolled back; other statuses leave the row untouched and
        // send nothing.
        if (ds.getInt("Status_") == 2) {
            ds.edit();
            ds.setValue("Status_", 0);
            // The editing user and the current time are written along with the status reset so the
            // change is recorded.
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            // The row is posted before messaging; AppUser_ is then read from the same row to
            // address the rejection notice.
            ds.post();
            String subject = String.format(Lang.as("销售退货单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
            String userCode = ds.getString("AppUser_");

            // The notice carries the rejection remark and a link to the sales-return edit page.
            new MVDefaultSender(userCode, //
                    subject, String.format(Lang.as("拒签原因：%s"), checkRemark)) //
                    .append("<br/>") //
                    .append(String.format("%s<a href=\"TFrmTranAG.modify?tbNo=%s\">%s</a>", //
                            Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo)) //
                    .send(this);
        }
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The next approver gets the passed subject plus a link to the document.
        new MVDefaultSender(flowUser, Lang.as("您有一条销售退货单等待审核"), subject)
                .append("<br/>") //
                .append(String.format("%s<a href=\"TFrmTranAG.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo)) //
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // The approval result goes to the given userCode with the same link.
        new MVDefaultSender(userCode, Lang.as("销售退货单审核结果通知"), String.format(Lang.as("销售退货单 %s 已经审核通过"), tbNo)) //
                .append("<br/>") //
                .append(String.format("%s<a href=\"TFrmTranAG.modify?tbNo=%s\">%s</a>", //
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo)) //
                .send(this);
    }
}
