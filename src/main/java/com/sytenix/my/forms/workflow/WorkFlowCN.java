/*
 * Runs sign-off for ECN change documents. initData builds WorkflowData from a header row with
 * lowercase field names and describes the finished product by its part description and spec.
 * Passing calls the PDM service to set status_ to 1. A rejection flips a status of 2 back to 0
 * through EntityOne and, unless the applicant matches one fixed code, messages the row's update
 * user. No approval schemes are offered. The post-approval notice carries document details for
 * companies in CustomerWeiPaiList and a plain link for everyone else.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.make.entity.ECNChangeHEntity;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.PdmServices;

@Component
@Scope("prototype")
@LastModified(name = "张伟", date = "2023-11-30")
public class WorkFlowCN extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // Returns an empty list, so this document type offers no approval scheme, unlike the
        // credit limit and payable flows.
        return List.of();
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        String subject;
        data.setTb(TBType.CN.name());
        String tbNo = cdsTranH.getString("tb_no_");
        // A status_ of 1 is the value onPass requests, so such a row is reported as finished.
        data.setFinish(cdsTranH.getInt("status_") == 1);
        String partCode = cdsTranH.getString("part_code_");
        Optional<PartinfoEntity> part =
                EntityQuery.findBatch(this, PartinfoEntity.class).get(partCode);
        // When the part code is not found, both desc and spec fall back to the code itself; part
        // P001 with no record gives 成品：P001 P001.
        String desc = part.isPresent() ? part.get().getDesc_() : partCode;
        String spec = part.isPresent() ? part.get().getSpec_() : partCode;
        String manageNo = cdsTranH.getString("manage_no_");
        String remark = cdsTranH.getString("remark_");
        subject = String.format(Lang.as("成品：%s %s，管理编号：%s，备注：%s"), desc, spec, manageNo, remark);
        data.setSubject(subject);
        // The remark appears twice, once inside the subject and once as the workflow remark.
        data.setRemark(cdsTranH.getString("remark_"));
        data.setTbNo(tbNo);
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The subject is sent as the message body.
        new MVDefaultSender(flowUser, Lang.as("您有一条ECN变更等待审核"), subject)//
                .append("<br/>") //
                .append(String.format("%s<a href=\"FrmECNChange.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："),
                        tbNo, tbNo)) //
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // Companies in CustomerWeiPaiList get a notice built from the ECN head; all others get
        // only the number and link.
        if (CustomerList.CustomerWeiPaiList().contains(getCorpNo())) {
            var ecn = EntityQuery.findOne(this, ECNChangeHEntity.class, tbNo);
            // If the ECN head cannot be found in this branch, no notice is sent at all.
            if (ecn.isPresent()) {
                var partList = EntityQuery.findBatch(this, PartinfoEntity.class);
                var entity = ecn.get();
                // Description and spec are joined with one space, looked up by the head's part
                // code.
                String descSpec = partList.getOrDefault(item -> String.join(" ", item.getDesc_(), item.getSpec_()), //
                        entity.getPart_code_());
                // The single-quoted link here sits inside the formatted detail line rather than
                // after a fixed prompt.
                new MVDefaultSender(userCode, Lang.as("ECN变更审核结果通知"), String.format(Lang.as("ECN变更 %s 已经审核通过"), tbNo)) //
                        .append("<br/>") //
                        .append(String.format(Lang.as("单据编号：%s，产品料号：%s，产品名称：%s，变更需求：%s，变更BOM：%s"), //
                                String.format("<a href='FrmECNChange.modify?tbNo=%s'>%s</a>", tbNo, tbNo),
                                entity.getPart_code_(), descSpec,
                                entity.getChange_need_() ? Lang.as("是") : Lang.as("否"),
                                entity.getChange_bom_() ? Lang.as("是") : Lang.as("否")))
                        .send(this);
            }
        } else {
            new MVDefaultSender(userCode, Lang.as("ECN变更审核结果通知"), String.format(Lang.as("ECN变更 %s 已经审核通过"), tbNo)) //
                    .append("<br/>") //
                    .append(String.format("%s<a href=\"FrmECNChange.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："),
                            tbNo, tbNo)) //
                    .send(this);
        }
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // The update uses lowercase keys matching the header fields read in initData.
        var svr = PdmServices.SvrECNChange.update_status.callLocal(this, DataRow.of("tb_no_", tbNo, "status_",
                1));
        if (svr.isFail()) {
            // This service result exposes its message directly, and a failure surfaces it as a
            // DataValidateException.
            throw new DataValidateException(svr.message());
        }
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        EntityOne<ECNChangeHEntity> head =
                EntityOne.open(this, ECNChangeHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // Only status 2 is reset; any other status sends nothing.
        if (head.get().getStatus_() == 2) {
            // The update runs before the notice, so later reads of head.get() see status 0.
            head.update(item -> item.setStatus_(0));
            // When app_user_ equals this fixed code, the status is still reset but no message goes
            // out.
            if (!"99900101".equals(head.get().getApp_user_())) {
                String subject = String.format(Lang.as("ECN变更单 %s 已被 %s 拒签"), tbNo, getSession().getUserName());
                // The recipient is the head's update user, not the app_user_ value tested just
                // above.
                new MVDefaultSender(head.get().getUpdate_user_(), subject, String.format(Lang.as("拒签原因：%s"),
                        checkRemark)) //
                        .append("<br/>") //
                        .append(String.format("%s<a href=\"FrmECNChange.modify?tbNo=%s\">%s</a>",
                                Lang.as("点击单号可进入单据明细页面："),
                                tbNo, tbNo)) //
                        .send(this);
            }
        }
    }
}
