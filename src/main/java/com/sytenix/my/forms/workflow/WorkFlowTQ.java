/*
 * Runs multi-level approval for TQ transport quotes. initData builds an HTML subject from the
 * quote header's customer, route, goods, contact, place, validity and price fields, and falls back
 * to a shorter form when that text is too long. onPass sets status 1 through the
 * SvrTransportQuote.updateStatus service. onFail reverts a quote in status 2 to 0 in
 * p_transport_quote_h, then calls the same service with status 3 and mails the applicant unless
 * the creator is the fixed code 99900101. The other two hooks send messages linking to
 * FrmTransportQuote.modify.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.WorkflowRuleImpl;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.forms.WorkflowUser;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;

@Component
@Scope("prototype")
@Description("运输报价单多级签核")
@LastModified(name = "王明", date = "2023-11-30")
public class WorkFlowTQ extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowRuleImpl>> getRules() {
        // Approvers are resolved by the WorkflowUser rule alone.
        return List.of(WorkflowUser.class);
    }

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // The list is empty, so no approval scheme is offered for transport quotes.
        return List.of();
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        data.setTb(TBType.TQ.name());
        String tbNo = cdsTranH.getString("tb_no_");
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("cus_code_"));
        // Each "<br>" argument fills the %s placed between two groups, so the subject renders as
        // several HTML lines. Dates come from getFastDate, and the four prices are printed as
        // doubles.
        String subject = String.format(
                Lang.as("客户简称：%s,线路名称：%s%s货物类型：%s%s货物名称：%s%s发货人：%s%s手机号：%s%s发货地：%s%s收货人：%s%s手机号：%s%s收货地：%s%s有效期：%s 至 %s%s订单价：%s, 运单价：%s%s订单调整价：%s, 运单调整价：%s"),
                cusName,
                cdsTranH.getString("line_name_"),"<br>",
                cdsTranH.getString("type_goods_"),"<br>",
                cdsTranH.getString("code_"),"<br>",
                cdsTranH.getString("send_name_"),"<br>",
                cdsTranH.getString("send_phone_"),"<br>",
                cdsTranH.getString("depart_"),"<br>",
                cdsTranH.getString("receive_name_"),"<br>",
                cdsTranH.getString("receive_phone_"),"<br>",
                cdsTranH.getString("destination_"),"<br>",
                cdsTranH.getFastDate("start_time_"), cdsTranH.getFastDate("end_time_"),"<br>",
                cdsTranH.getDouble("cargo_oriup_"),cdsTranH.getDouble("arrangecar_oriup_"),"<br>",
                cdsTranH.getDouble("oil_cargo_oriup_"),cdsTranH.getDouble("oil_arrangecar_oriup_"));
        // The 200-character check counts the <br> tags and all literal text. When it is exceeded,
        // the goods type, goods name and both names and phone numbers are dropped, leaving
        // customer, line, places, validity and prices.
        if (subject.length() > 200){
            subject = String.format(
                    Lang.as("客户简称：%s,线路名称：%s%s发货地：%s%s收货地：%s %s有效期：%s 至 %s%s 订单价：%s, 运单价：%s%s 订单调整价：%s, 运单调整价：%s"),
                    cusName,
                    cdsTranH.getString("line_name_"),"<br>",
                    cdsTranH.getString("depart_"),"<br>",
                    cdsTranH.getString("destination_"),"<br>",
                    cdsTranH.getFastDate("start_time_"), cdsTranH.getFastDate("end_time_"),"<br>",
                    cdsTranH.getDouble("cargo_oriup_"),cdsTranH.getDouble("arrangecar_oriup_"),"<br>",
                    cdsTranH.getDouble("oil_cargo_oriup_"),cdsTranH.getDouble("oil_arrangecar_oriup_"));
        }
        // Status 1 marks the flow finished; onPass writes the same value.
        data.setFinish(cdsTranH.getInt("status_") == 1);
        data.setTbNo(tbNo);
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("remark_"));
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // The service is looked up by its name string, and a failure turns its message into a
        // DataValidateException.
        ServiceSign svr = new ServiceSign("SvrTransportQuote.updateStatus").callLocal(this,
                DataRow.of("tb_no_", tbNo, "status_", 1));
        if (svr.isFail()) {
            throw new DataValidateException(svr.dataOut().message());
        }
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws DataException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "p_transport_quote_h");
        ds.addWhere().eq("corp_no_", getCorpNo()).eq("tb_no_", tbNo).build();
        ds.open();
        // A missing quote is an error rather than a silent no-op.
        if (ds.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // 判断是否已送签
        if (ds.getInt("status_") == 2) {
            // Only a quote in status 2 changes. Other statuses leave the row untouched and send
            // nothing.
            ds.edit();
            ds.setValue("status_", 0);
            ds.setValue("update_user_", getUserCode());
            ds.setValue("update_time_", new Datetime());
            ds.post();
            // After the row is posted with status 0, the service is also called with status 3.
            // isOkElseThrow raises if that call fails, which skips the notification below.
            ServiceSign svr = new ServiceSign("SvrTransportQuote.updateStatus");
            svr.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "status_", 3)).isOkElseThrow();
            // The fixed creator code 99900101 suppresses the message. Otherwise it goes to the
            // row's AppUser_ with the reject reason and a link.
            if (!"99900101".equals(ds.getString("create_user_"))) {
                // 通知操作者
                String subject = String.format(Lang.as("运输报价单 %s 已被 %s 拒签"), tbNo, getSession().getUserName());
                new MVDefaultSender(ds.getString("AppUser_"), subject,
                        String.format(Lang.as("拒签原因：%s"), checkRemark))
                        .append("<br/>")
                        .append(String.format("%s<a href=\"FrmTransportQuote.modify?tbNo=%s\">%s</a>",
                                Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                        .send(this);
            }
        }
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The title and body are the same fixed text, so the link is the only part that names the
        // quote.
        new MVDefaultSender(flowUser, Lang.as("您有一条运输报价等待审核"), Lang.as("您有一条运输报价等待审核"))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTransportQuote.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // The message is sent to the userCode passed in, with the quote number in the body and a
        // link to its detail page.
        new MVDefaultSender(userCode, Lang.as("运输报价审核结果通知"),
                String.format(Lang.as("运输报价%s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTransportQuote.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

}
