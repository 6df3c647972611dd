/*
 * Runs approval of a sales order. initData builds WorkflowData of type OD whose subject shows the
 * salesperson name, customer short name and formatted amount, and it records the amount as option
 * amount_. getSchemes adds WorkflowSchemeByAmount, and getRules names the parent-user and
 * sales-user rules. onPass sets Status_ to 1 through the order status service. onFail reads OrdH
 * directly, resets Status_ 2 to 0 and messages the AppUser_ user with the reason. Notifications
 * link to TFrmTranOD.modify.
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

import java.util.List;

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
 * Prototype scope makes Spring build a new instance on every request to the container.
 */
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-30")
public class WorkFlowOD extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // The single scheme is amount based; initData stores the order amount under amount_ in the
        // same workflow data.
        return List.of(WorkflowSchemeByAmount.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        // UserList is taken from the Spring context to turn SalesCode_ into the salesperson's
        // name.
        UserList userList = SpringBean.get(UserList.class);

        data.setTb(TBType.OD.name());
        String cusCode = cdsTranH.getString("CusCode_");
        // 获取单据金额
        double tOriAmount = cdsTranH.getDouble("TOriAmount_");

        // 获取客户代号，转换为客户简称
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The first two arguments fill the first two %s with an opening and a closing span, so
        // only the label before the name is shown blue and bold. The remaining three fill in the
        // salesperson, the customer short name and the amount.
        String subject = String.format(Lang.as("%s主责业务：%s%s，客户简称：%s，金额：%s"), "<span style=\"color:blue;font-weight:bold;padding-right:0em\">",
                "</span>", userList.getName(cdsTranH.getString("SalesCode_")),
                cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode),
                Utils.formatFloat("0.##", tOriAmount));

        // The amount is formatted with the same 0.## pattern as in the subject, so the text shown
        // and the stored option agree.
        data.setOption("amount_", Utils.formatFloat("0.##", tOriAmount));
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        data.setTbNo(cdsTranH.getString("TBNo_"));
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataException {
        // A failed status update is rethrown as DataValidateException with the service message.
        ServiceSign svr = TradeServices.TAppTranOD.update_status.callLocal(this,
                DataRow.of("TBNo_", tbNo, "Status_", 1));
        if (svr.isFail())
            throw new DataValidateException(svr.dataOut().message());
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws TBNoNotFindException, UserNotFindException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdH");
        // Matching both CorpNo_ and TBNo_ keeps the read within the current company.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        if (ds.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // Only Status_ 2 is reverted to 0, with the update user and time stamped; any other status
        // leaves the row as is and sends nothing.
        if (ds.getInt("Status_") == 2) {
            ds.edit();
            ds.setValue("Status_", 0);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            String subject = String.format(Lang.as("销售订单 %s 已被 %s 拒签"), tbNo, getSession().getUserName());
            // Read after post from the same row: the order's AppUser_ gets the rejection reason.
            String userCode = ds.getString("AppUser_");
            new MVDefaultSender(userCode, subject,
                    String.format(Lang.as("拒签原因：%s"), checkRemark))
                    .append("<br/>")
                    .append(String.format("%s<a href=\"TFrmTranOD.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                    .send(this);
        }

    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        new MVDefaultSender(flowUser, Lang.as("您有一条销售订单等待审核"), subject)
                .append("<br/>")
                .append(String.format("%s<a href=\"TFrmTranOD.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode, Lang.as("销售订单审核结果通知"),
                String.format(Lang.as("销售订单 %s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"TFrmTranOD.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public List<Class<? extends WorkflowRuleImpl>> getRules() {
        // Returns two rule classes, parent user first and sales user second.
        return List.of(WorkflowParentUser.class, WorkflowSalesUser.class);
    }
}
