/*
 * Runs the approval flow for purchase orders stored in PurH. initData fills WorkflowData from the
 * header row and falls back to the saved order's amount when the row carries none. It builds an
 * HTML subject with the handler's name and the supplier's short name. A pass sets Status_ to 1
 * through TAppTranDA.update_status, and 1 is also the value initData treats as finished. A
 * rejection resets a Status_ of 2 to 0 and notifies the submitter. Approval notices link to
 * TFrmTranDA.modify; corporations in CustomerWeiPaiList get a detailed version.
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
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.forms.WorkflowSchemeByAmount;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.TradeServices;

/**
 * 采购订单审核
 */
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-01-17")
public class WorkFlowDA extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of(WorkflowSchemeByAmount.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        // 主表数据
        data.setTb(TBType.DA.name());
        String tbNo = cdsTranH.getString("TBNo_");
        String supCode = cdsTranH.getString("SupCode_");
        double amount = cdsTranH.getDouble("Amount_");
        // Status_ 1 is the value onPass writes, so an order that has already passed starts as
        // finished.
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        // 数据存储
        data.setTbNo(tbNo);
        // A zero or negative amount in the row is replaced by the amount saved on the order. For
        // example, a row with Amount_ 0 for an order stored at 820.5 continues with 820.5.
        if (amount <= 0) {
            // A bill number with no saved order raises DataQueryException with the number in the
            // message, so initData stops here.
            var h = EntityOne.open(this, PurHeadEntity.class, tbNo).isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo)).get();
            amount = h.getAmount_();
        }
        UserList userList = SpringBean.get(UserList.class);
        // Unlike the subject, this option uses String.valueOf, so an amount of 100 is stored as
        // "100.0" while the subject shows "100".
        data.setOption("amount_", String.valueOf(amount));
//        标题
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        String salesCode = cdsTranH.getString("SalesCode_");
        // The first and third arguments wrap the handler label and name in a blue bold span. The
        // handler name is looked up from SalesCode_ through UserList, and the amount is shown with
        // at most two decimals.
        String subject = String.format(Lang.as("%s经办人员：%s%s，供应商简称：%s，金额：%s"),
                "<span style=\"color:blue;font-weight:bold;padding-right:0em\">",
                userList.getName(salesCode), "</span>", sl.getOrDefault(SupInfoEntity::getShortName_, supCode), Utils.formatFloat("0.##", amount));
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataException {
        // 更新单据状态为正式生效
        ServiceSign svr = TradeServices.TAppTranDA.update_status.callLocal(this,
                DataRow.of("TBNo_", tbNo, "Status_", 1));
        // If the service call fails, its message is rethrown as a DataValidateException.
        if (svr.isFail())
            throw new DataValidateException(svr.dataOut().message());
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws TBNoNotFindException, UserNotFindException {
        // 已送签的单据改回未生效
        MysqlQuery ds = new MysqlQuery(this);
        // The table name is filled into the query text, and the added where clause restricts the
        // query to the current corporation and this bill number.
        ds.add("select * from %s", "PurH");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        // A missing order raises TBNoNotFindException before any status is read.
        if (ds.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // Only an order with Status_ 2 is reset and its submitter notified. Any other status
        // leaves the row unchanged and sends nothing.
        if (ds.getInt("Status_") == 2) {
            // The edit and post calls around these setters write status 0 back to the row,
            // together with the current user and time as the update stamp.
            ds.edit();
            ds.setValue("Status_", 0);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
            String subject = String.format(Lang.as("采购订单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
            // 提示送签人重新修改
            String userCode = ds.getString("AppUser_");
            new MVDefaultSender(userCode, subject, String.format(Lang.as("拒签原因：%s"), checkRemark))
                    .append("<br/>")
                    .append(String.format("%s<a href=\"TFrmTranDA.modify?tbNo=%s\">%s</a>",
                            Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                    .send(this);
        }
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        new MVDefaultSender(flowUser, Lang.as("您有一条采购订单等待审核"),
                subject)
                .append("<br/>")
                .append(String.format("%s<a href=\"TFrmTranDA.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // For corporations in CustomerWeiPaiList, the notice lists the order's date, linked
        // number, supplier, currency, amount, manage number, remark and print count. Any other
        // corporation gets the short linked notice in the else branch.
        if (CustomerList.CustomerWeiPaiList().contains(getCorpNo())) {
            Optional<PurHeadEntity> optional = EntityQuery.findOne(this, PurHeadEntity.class, tbNo);
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            // If the order cannot be found, no notice is sent on this branch.
            if (optional.isPresent()) {
                var purHeadEntity = optional.get();
                var supName = supList.getOrDefault(SupInfoEntity::getShortName_, purHeadEntity.getSupCode_());
                new MVDefaultSender(userCode, Lang.as("采购订单审核结果通知"), String.format(Lang.as("采购订单 %s 已经审核通过"), tbNo))
                        .append("<br/>")
                        .append(Lang.as("单据日期：%s，采购单号：%s，供应商：%s，币别：%s，金额：%s，管理编号：%s，备注：%s，印数：%s"),
                                purHeadEntity.getTBDate_(), String.format("<a href='TFrmTranDA.modify?tbNo=%s'>%s</a>", tbNo, tbNo),
                                supName, purHeadEntity.getCurrency_(), purHeadEntity.getAmount_(),
                                purHeadEntity.getManageNo_(), purHeadEntity.getRemark_(), purHeadEntity.getPrintTimes_())
                        .send(this);
            }
        } else {
            new MVDefaultSender(userCode, Lang.as("采购订单审核结果通知"), String.format(Lang.as("采购订单 %s 已经审核通过"), tbNo))
                    .append("<br/>")
                    .append(String.format("%s<a href=\"TFrmTranDA.modify?tbNo=%s\">%s</a>",
                            Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                    .send(this);
        }
    }
}
