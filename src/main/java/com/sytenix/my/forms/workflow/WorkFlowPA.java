/*
 * Runs approval of a payable document (TBType PA) on CustomWorkflow. initData fills WorkflowData
 * from the header row and adds the formatted amount as the amount_ option. It also builds a
 * subject from the supplier name, the amount and the first non-empty line subject that getSubject
 * finds. getSchemes names WorkflowSchemeByAmount and getRules names WorkflowUser. onPass moves the
 * header to 已生效 through the finance status service, onFail moves an APDeptH header from 已送签 back
 * to 未生效 and notifies its creator, and onAfterPass tells userCode the result.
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

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.my.forms.WorkflowRuleImpl;
import site.diteng.common.my.forms.WorkflowSchemeByAmount;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.forms.WorkflowUser;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.FinanceServices;

@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2024-01-13")
public class WorkFlowPA extends CustomWorkflow {

    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // The only scheme listed is the amount-based one, and initData stores the amount under the
        // amount_ option.
        return List.of(WorkflowSchemeByAmount.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        data.setTb(TBType.PA.name());
        String tbNo = cdsTranH.getString("TBNo_");
        // The pattern 0.## keeps at most two decimals and drops trailing zeros, so 1200.50 becomes
        // 1200.5 and 300.00 becomes 300; the same string goes into both the option and the
        // subject.
        String oriAmount = Utils.formatFloat("0.##", cdsTranH.getDouble("OriAmount_"));
        data.setTbNo(tbNo);
        // The header counts as finished when its Status_ already equals 已生效, the value onPass
        // writes.
        data.setFinish(cdsTranH.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已生效);
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        // The supplier short name is looked up with DeptCode_ passed as the second argument of
        // getOrDefault.
        String supName = sl.getOrDefault(SupInfoEntity::getShortName_, cdsTranH.getString("DeptCode_"));
        String subject = String.format(Lang.as("付款对象：%s，金额：%s，摘要：%s"), supName, oriAmount, getSubject(tbNo));
        data.setOption("amount_", oriAmount);
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    // 取单身中第一条非空的摘要
    private String getSubject(String tbNo) {
        // Stays empty when every line's Subject_ is empty or the document has no lines.
        String result = "";
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Subject_ from %s", "APDeptB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' order by It_", getCorpNo(), tbNo);
        ds.open();
        while (ds.fetch()) {
            if (!Utils.isEmpty(ds.getString("Subject_"))) {
                result = ds.getString("Subject_");
                break;
            }
        }
        return result;
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        ServiceSign svr = FinanceServices.TAppTranFY.update_status
                .callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", TBStatusEnum.已生效));
        // A failed status call becomes a DataValidateException carrying the service's message.
        if (svr.isFail()) {
            throw new DataValidateException(svr.dataOut().message());
        }
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws DataException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "APDeptH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        ds.open();
        if (ds.eof())
            throw new TBNoNotFindException(tbNo);
        // Only a header in 已送签 is reverted to 未生效; any other status leaves the row as it is and
        // sends no message.
        if (ds.getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
            ds.edit();
            ds.setValue("Status_", TBStatusEnum.未生效);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
            String subject = String.format(Lang.as("应付增加单 %s 已被 %s 拒签"), tbNo, getSession().getUserName());
            // The rejection notice goes to AppUser_ of the reverted row and links to the payable
            // detail page.
            new MVDefaultSender(ds.getString("AppUser_"), subject, String.format(Lang.as("拒签原因：%s"), checkRemark))
                    .append("<br/>").append(String.format("%s<a href=\"TFrmPaidPA.modify?tbNo=%s\">%s</a>",
                            Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                    .send(this);
        }
    }

    /**
     * The body is empty, so the next approver gets no message for this document type.
     */
    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // Goes to userCode with the document number and the same detail link that the rejection
        // notice uses.
        new MVDefaultSender(userCode, Lang.as("应付增加单审核结果通知"),
                String.format(Lang.as("应付增加单 %s 已经审核通过"), tbNo))
                .append("<br/>").append(String.format("%s<a href=\"TFrmPaidPA.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    /**
     * Declares WorkflowUser as the only rule class for this document type.
     */
    public List<Class<? extends WorkflowRuleImpl>> getRules() {
        return List.of(WorkflowUser.class);
    }

}
