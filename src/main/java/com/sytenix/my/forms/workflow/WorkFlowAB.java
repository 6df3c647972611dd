/*
 * Drives approval of purchase receipt documents (TBType AB). initData copies the header row into
 * WorkflowData: the document number, a finished flag when Status_ is 1, the amount as an option,
 * and an HTML subject. getSubject names the handling staff member, the supplier and the amount,
 * and flags lines received beyond their overcharge allowance. initUsers appends the configured
 * overcharge reviewer after the inherited approvers. onPass sets Status_ to 1 through a stock
 * service. onFail resets a Status_ 2 header to 0 and notifies its AppUser_. onAfterPass and
 * onNotifyNextUser send messages that link to TFrmTranAB.modify.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.TranABOverchargeFlowUser;
import site.diteng.common.my.forms.WorkflowSchemeByAmount;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.other.workflow.WorkflowUsers;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.StockServices;

@Component
@Scope("prototype")
@LastModified(name = "张明", date = "2023-11-30")
public class WorkFlowAB extends CustomWorkflow {


    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of(WorkflowSchemeByAmount.class);
    }

    /**
     * Status_ 1 counts as finished; the amount is stored as a string option and passed to the
     * subject as a double.
     */
    protected void initData(WorkflowData data, DataRow cdsTranH) {
        data.setTb(TBType.AB.name());
        data.setTbNo(cdsTranH.getString("TBNo_"));
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        data.setOption("amount_", cdsTranH.getString("Amount_"));
        data.setSubject(this.getSubject(cdsTranH, cdsTranH.getString("SupCode_"), cdsTranH.getDouble("Amount_")));
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    @Override
    protected void initUsers(WorkflowUsers users, WorkflowData data) throws DataException {
        // Inherited approvers are added first, so the overcharge reviewer comes after them.
        super.initUsers(users, data);
        //增加超收审核人员
        users.addUser(TranABOverchargeFlowUser.value(this), false);
    }

    /**
     * Builds the HTML subject. When an overcharge reviewer is configured, it also collects the It_
     * of each line whose quantity would exceed the purchase order's allowance.
     */
    private String getSubject(DataRow cdsTranH, String supCode, double amount) {
        List<String> codes = new ArrayList<>();
        String abOverChargeFlowUser = TranABOverchargeFlowUser.value(this);
        // With no overcharge reviewer configured, the line check is skipped and the subject
        // carries no flag.
        if (!Utils.isEmpty(abOverChargeFlowUser)) {
            // The lines arrive as JSON in the header's tranB field.
            DataSet cdsTranB = new DataSet().setJson(cdsTranH.getString("tranB"));
            cdsTranB.forEach(data -> {
                String purNo = data.getString("PurNo_");
                String purIt = data.getString("PurIt_");
                //判断是否有超出合理比例
                PartinfoEntity partinfo = EntityOne.open(this, PartinfoEntity.class, data.getString("PartCode_")).get();
                Double overScale = partinfo.getOverScale_();
                // An over scale of 0 disables the check for this part; return skips only the
                // current line.
                if (overScale == 0) {
                    return;
                }
                double num = 0;//采购数量
                double inNum = 0;//入库数量
                // Without a purchase order number and line, num and inNum stay 0, so any positive
                // quantity on a part with a nonzero scale is flagged.
                if (!(StringUtils.isEmpty(purNo) || StringUtils.isEmpty(purIt))) {
                    // Reads the matching purchase order line by company, order number and line
                    // number to get its ordered and already-received quantities.
                    MysqlQuery sql = new MysqlQuery(this);
                    sql.add("select * from %s", "PurB");
                    sql.addWhere()
                            .eq("CorpNo_", this.getCorpNo())
                            .eq("TBNo_", purNo)
                            .eq("It_", data.getInt("PurIt_"))
                            .build();
                    sql.open();
                    num = sql.getDouble("Num_");
                    inNum = sql.getDouble("InNum_");
                }

                // Example: ordered 100, received 80, scale 0.1 gives a limit of 100 × 1.1 = 110; a
                // line of 40 makes 120 > 110, so its It_ is collected.
                if (data.getDouble("Num_") + inNum > num * (1 + overScale)) {
                    codes.add(data.getString("It_"));
                }
            });
        }


        UserList userList = SpringBean.get(UserList.class);
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        // The handling staff code comes from the supplier cache, and the staff name is resolved
        // through UserList.
        String salesCode = sl.get(supCode).get().getSalesCode_();
        String subject = String.format(Lang.as("%s经办人员：%s%s，供应商简称：%s， 金额：%s"),//
                "<span style=\"color:blue;font-weight:bold;padding-right:0em\">",
                userList.getName(salesCode),
                "</span>",
                sl.getOrDefault(SupInfoEntity::getShortName_, supCode),
                Utils.formatFloat("0.##", amount)
        );
        // Flagged lines are joined with commas, for example 2,5, and appended with the
        // over-receipt note.
        if (codes.size() > 0) {
            var str = String.join(",", codes);
            subject += String.format(Lang.as("，序：%s（入库数量大于超收比例）"), str);
        }
        return subject;
    }

    //更新进货单的审核状态
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // Approval sets Status_ to 1 through TAppTranAB.update_status; a service failure is
        // rethrown as DataValidateException carrying the service message.
        ServiceSign svr = StockServices.TAppTranAB.update_status.callLocal(this, DataRow.of(
                "TBNo_", tbNo,
                "Status_", 1));
        if (svr.isFail())
            throw new DataValidateException(svr.dataOut().message());
    }

    /**
     * Rejection reads the header from TranA2H and throws TBNoNotFindException when it is absent.
     * Only a header in Status_ 2 is reset to 0, stamped with the current user and time, and
     * reported to its AppUser_ with the reason and a link. Any other status is left unchanged with
     * no message sent.
     */
    public void onFail(String tbNo, int it, String checkRemark) throws DataException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranA2H");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        if (ds.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        if (ds.getInt("Status_") == 2) {
            ds.edit();
            ds.setValue("Status_", 0);
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
            //发送拒签通知
            String subject = String.format(Lang.as("进货单 %s 已被 %s 拒签"), tbNo, getSession().getUserName());
            String userCode = ds.getString("AppUser_");
            new MVDefaultSender(userCode, subject, String.format(Lang.as("拒签原因：%s"), checkRemark))
                    .append("<br/>")
                    .append(String.format("%s<a href=\"TFrmTranAB.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                    .send(this);
        }
    }

    /**
     * The message goes to userCode, and a UserNotFindException from sending propagates to the
     * caller.
     */
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        //发送审批通过通知
        new MVDefaultSender(userCode, Lang.as("进货单审核结果通知"), String.format(Lang.as("进货单 %s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"TFrmTranAB.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        //发送审核通知给下级审核人
        new MVDefaultSender(flowUser, Lang.as("您有一条进货单等待审核"), subject)
                .append("<br/>")
                .append(String.format("%s<a href=\"TFrmTranAB.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }


}
