/*
 * Runs approval for sales documents (销售单) on the CustomWorkflow base, routed by amount and by the
 * parent-user and sales-user rules. initData reads the customer's credit limit and receivables
 * from cusinfo and works out how far the order leaves the customer under or over that limit. It
 * then builds the approver's subject either from a fixed template or through an optional
 * Plugin_WorkFlowBC_initData plugin. onPass sets status 1 through the trade service, onFail
 * reverts a pending document to 0 and tells the applicant why, and the notify methods send
 * messages that link to the document.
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
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.WorkflowParentUser;
import site.diteng.common.my.forms.WorkflowRuleImpl;
import site.diteng.common.my.forms.WorkflowSalesUser;
import site.diteng.common.my.forms.WorkflowSchemeByAmount;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope gives each lookup of this bean its own instance.
 */
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-30")
public class WorkFlowBC extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of(WorkflowSchemeByAmount.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        data.setTb(TBType.BC.name());

        String tbNo = cdsTranH.getString("TBNo_");
        String cusCode = cdsTranH.getString("CusCode_");
        double tOriAmount = cdsTranH.getDouble("TOriAmount_");
        // Status 1 means already effective, so approval is skipped before the customer query runs.
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        if (data.finish()) {
            return;
        }

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select AllowAmount_,ARAmount_ from %s ", "cusinfo");
        ds.add("where CorpNo_=N'%s' and Code_=N'%s'", getCorpNo(), cusCode); // 查询客户资料
        ds.open();
        // An unknown customer code stops initData with a DataValidateException before any subject
        // is built.
        if (ds.eof()) {
            throw new DataValidateException(String.format(Lang.as("客户代号 %s 不存在"), cusCode));
        }

        double allowAmount = ds.getDouble("AllowAmount_"); // 授信额度
        double arAmount = ds.getDouble("ARAmount_"); // 应收帐款

        // 计算超出信用额度（含本单）= 授信额度 – 欠款 – 本单额度
        double amount = allowAmount - arAmount - tOriAmount;

        // Worked example of the figure above: a limit of 10000, receivables of 6000 and an order
        // of 5000 give -1000, so a negative result is the amount over the limit. The amount option
        // keeps the plain double text, for example 5000.0.
        data.setOption("amount_", String.valueOf(tOriAmount));
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        UserList userList = SpringBean.get(UserList.class);

        String subject;
        // When a plugin implementing Plugin_WorkFlowBC_initData is found, it writes the whole
        // subject; otherwise the fixed template below is used.
        Optional<Plugin_WorkFlowBC_initData> plugin = PluginFactory.getPlugin(this, Plugin_WorkFlowBC_initData.class);
        if (plugin.isEmpty()) {
            // The first and third arguments wrap the sales user's name, looked up by SalesCode_ in
            // UserList, in a bold blue HTML span. All money figures pass through the 0.## pattern.
            subject = String.format(
                    Lang.as("%s主责业务：%s%s，客户简称：%s，授信额度：%s元，不含本单欠款：%s元，本单金额：%s元，超出信用额度（含本单）：%s元"),
                    "<span style=\"color:blue;font-weight:bold;padding-right:0em\">",
                    userList.getName(cdsTranH.getString("SalesCode_")),
                    "</span>", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode),
                    Utils.formatFloat("0.##", allowAmount),
                    Utils.formatFloat("0.##", arAmount),
                    Utils.formatFloat("0.##", tOriAmount),
                    Utils.formatFloat("0.##", amount));
        } else {
            // The plugin receives already formatted strings rather than the numbers, plus the
            // header's Address_, under the keys set below.
            DataRow dataRow = new DataRow();
            // 扩展定制信息
            dataRow.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            dataRow.setValue("AllowAmount_", Utils.formatFloat("0.##", allowAmount));
            dataRow.setValue("ArAmount_", Utils.formatFloat("0.##", arAmount));
            dataRow.setValue("TOriAmount_", Utils.formatFloat("0.##", tOriAmount));
            dataRow.setValue("Amount_", Utils.formatFloat("0.##", amount));
            dataRow.setValue("Address_", cdsTranH.getString("Address_"));

            subject = plugin.get().initData_addSubject(dataRow);
        }

        data.setTbNo(tbNo);
        data.setSubject(subject);
        // The remark comes from PayRemark_, not Remark_ as in the other workflows.
        data.setRemark(cdsTranH.getString("PayRemark_"));
    }

    /**
     * Extension point for customising the subject. An implementation gets the formatted customer
     * and credit fields and returns the full subject text.
     */
    public interface Plugin_WorkFlowBC_initData extends Plugin {
        String initData_addSubject(DataRow dataRow);
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // 状态改为已生效，并且审核/生效
        ServiceSign svr = TradeServices.TAppTranBC.updateStatus1
                .callLocal(this, DataRow.of(
                        "TBNo_", tbNo, "Status_", 1));
        // A failed status update is rethrown with the service's message.
        if (svr.isFail()) {
            throw new DataValidateException(svr.dataOut().message());
        }
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws UserNotFindException, TBNoNotFindException {
        // Status_: 0未生效, 1已生效, 2已送签
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranB1H");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        ds.open();
        // A missing header stops the rejection with TBNoNotFindException.
        if (ds.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // Only a document awaiting signature (2) is reset to 0, stamped with the current user and
        // time, and reported to its applicant. Other statuses are left alone and no message is
        // sent.
        if (ds.getInt("Status_") == 2) {
            ds.edit();
            ds.setValue("Status_", 0);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            String subject = String.format(Lang.as("销售单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
            String userCode = ds.getString("AppUser_");
            new MVDefaultSender(userCode, subject,
                    String.format(Lang.as("拒签原因：%s"), checkRemark))
                    .append("<br/>")
                    .append(String.format("%s<a href=\"TFrmTranBC.modify?tbNo=%s\">%s</a>",
                            Lang.as("点击单号可进入单据明细页面："), tbNo,
                            tbNo))
                    .send(this);
        }
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // Sends the next approver the prepared subject with a link to TFrmTranBC.modify.
        new MVDefaultSender(flowUser, Lang.as("您有一条销售单等待审核"), subject)
                .append("<br/>")
                .append(String.format("%s<a href=\"TFrmTranBC.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo,
                        tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // Tells the given user the sales document passed, with the same link to the document.
        new MVDefaultSender(userCode, Lang.as("销售单审核结果通知"),
                String.format(Lang.as("销售单 %s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"TFrmTranBC.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo,
                        tbNo))
                .send(this);
    }

    @Override
    public List<Class<? extends WorkflowRuleImpl>> getRules() {
        // Only two rule types are offered here: the parent user and the sales user.
        return List.of(WorkflowParentUser.class, WorkflowSalesUser.class);
    }

}
