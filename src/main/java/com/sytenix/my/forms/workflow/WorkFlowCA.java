/*
 * Drives multi-level sign-off of credit limit applications. initData copies header fields from the
 * submitted row into WorkflowData and resolves the customer short name and user names for the
 * subject line. The hook methods then act when a step passes, fails or hands off to the next
 * approver. A pass sets the application's Status_ to 1 through a local CRM service call. A
 * rejection resets a Status_ of 2 back to 0 directly in creditlimit_applyh and messages the
 * applicant. Each notice links to the application's edit page by tbNo.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.WorkflowSchemeByAmount;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.CrmServices;

/**
 * Prototype scope makes Spring build a new instance on each lookup, so the fields held by the
 * inherited workflow base are not shared between uses.
 */
@Component
@Scope(scopeName = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Description("信用额度申请单多级签核")
@LastModified(name = "王明", date = "2023-12-25")
public class WorkFlowCA extends CustomWorkflow {

    /**
     * Offers the amount-based scheme as the only choice; initData puts the formatted amount into
     * the amount_ option alongside it.
     */
    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of(WorkflowSchemeByAmount.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        data.setTb(TBType.CA.name());
        String tbNo = cdsTranH.getString("TBNo_");
        String cusCode = cdsTranH.getString("CusCode_");
        String salesCode = cdsTranH.getString("SalesCode_");
        // The same formatted text feeds both the subject and the amount_ option, so the two always
        // show an identical figure.
        String amount = Utils.formatFloat("0.##", cdsTranH.getDouble("Amount_"));
        String subject;
        // A Status_ of 1 is the value onPass writes, so a row already at 1 is reported as
        // finished.
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        data.setTbNo(tbNo);
        UserList userList = SpringBean.get(UserList.class);
        String appUser = cdsTranH.getString("AppUser_");
        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
        // cusCode is the key handed to the customer cache; the resulting short name is what the
        // subject shows.
        String cusName = cusBatch.getOrDefault(CusInfoEntity::getShortName_, cusCode); // 客户名称
        String salesName = userList.getName(salesCode);
        String appName = userList.getName(appUser);
        // With Amount_ 5000.0, the last part of the subject reads 申请信用额度：5000元, after the
        // customer, responsible salesperson and applicant names.
        subject = String.format(Lang.as("客户：%s，主责人员：%s，申请人：%s，申请信用额度：%s元"), cusName, salesName, appName, amount);
        data.setOption("amount_", amount);
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // Status_ 1 is the same value initData treats as finished.
        var svr = CrmServices.SvrCreditLimitApply.updateStatus.callLocal(this,
                DataRow.of("TBNo_", tbNo, "Status_", 1));
        // A failed status update becomes a DataValidateException carrying the service's own
        // message.
        if (svr.isFail()) {
            throw new DataValidateException(svr.dataOut().message());
        }
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws DataException {

        // 申请单的内容
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "creditlimit_applyh");
        // Filtering on CorpNo_ as well as TBNo_ keeps another company's row with the same number
        // out of the result.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        // An unknown number raises TBNoNotFindException before anything is changed.
        if (ds.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        // Only a row at Status_ 2 is reset and notified; any other status leaves the row untouched
        // and sends no message.
        if (ds.getInt("Status_") == 2) {
            ds.edit();
            ds.setValue("Status_", 0);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            // The rejecting user is taken from the current session, not from the row.
            String subject = String.format(Lang.as("信用额度申请单 %s 已被 %s 拒签"), tbNo, getSession().getUserName());
            // The recipient is the applicant stored on the row, read after the post.
            String userCode = ds.getString("AppUser_");
            new MVDefaultSender(userCode, subject, String.format(Lang.as("拒签原因：%s"), checkRemark)) //
                    .append("<br/>") //
                    .append(String.format("%s<a href=\"TFrmCusCreditLimit.creditApplyModify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："),
                            tbNo, tbNo)) //
                    .send(this);
        }
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The fixed title says an application awaits review, and the passed subject becomes the
        // message body.
        new MVDefaultSender(flowUser, Lang.as("您有一条信用额度申请单等待审核"), subject) //
                .append("<br/>") //
                .append(String.format("%s<a href=\"TFrmCusCreditLimit.creditApplyModify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："),
                        tbNo, tbNo)) //
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // Sends the approval notice to userCode, with the bill number in the body and as the link
        // text.
        new MVDefaultSender(userCode, Lang.as("信用额度申请单审核结果通知"),
                String.format(Lang.as("信用额度申请单 %s 已经审核通过"), tbNo)) //
                .append("<br/>") //
                .append(String.format("%s<a href=\"TFrmCusCreditLimit.creditApplyModify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："),
                        tbNo, tbNo)) //
                .send(this);
    }
}
