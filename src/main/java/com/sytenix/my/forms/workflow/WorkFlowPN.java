/*
 * Runs multi-level sign-off for line price change notices (PriceAdjustNoticeEntity). initData
 * turns a header row into WorkflowData: an HTML subject summing up customer, line, cargo, types,
 * old and new prices and remark, plus options that carry the customer code and change type. The
 * outcome hooks keep the document status in step with the sign-off. onPass sets it to 生效 through
 * SvrPriceAdjustNotice.updateStatus, and onFail moves an 审核中 document back to 草稿. onNotifyNextUser
 * and onAfterPass only send messages through MVDefaultSender, each with a link to
 * FrmPriceAdjustNotice.modify for the document number.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.cargo.entity.PriceAdjustNoticeEntity;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.WorkflowBasisDept;
import site.diteng.common.my.forms.WorkflowBasisUser;
import site.diteng.common.my.forms.WorkflowDeptJob;
import site.diteng.common.my.forms.WorkflowParentUser;
import site.diteng.common.my.forms.WorkflowRuleImpl;
import site.diteng.common.my.forms.WorkflowSchemeByChangeType;
import site.diteng.common.my.forms.WorkflowSchemeByCustomer;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.forms.WorkflowUser;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;

/**
 * Prototype scope gives a fresh instance on each lookup from the Spring context, so no state is
 * shared between runs.
 */
@Component
@Scope("prototype")
@Description("线路报价变更单多级签核")
public class WorkFlowPN extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // Two scheme classes, by customer and by change type, returned as an immutable list in
        // that order.
        return List.of(WorkflowSchemeByCustomer.class, WorkflowSchemeByChangeType.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        data.setTb(TBType.PN.name());
        String tbNo = cdsTranH.getString("tb_no_");
        // 获取客户信息
        Set<CusInfoEntity> cusInfoSet = EntityQuery.findMany(this, CusInfoEntity.class, where -> {
            where.eq("Code_", cdsTranH.getString("cus_code_"));
            // sub_corp_no_ narrows the lookup only when the header has a value; otherwise every
            // customer row with that code matches, and the first element the set yields supplies
            // the short name, with the raw cus_code_ used when nothing matches.
            if (cdsTranH.hasValue("sub_corp_no_")) {
                where.eq("sub_corp_no_", cdsTranH.getString("sub_corp_no_"));
            }
        });
        // 客户简称
        String cusName = Utils.isEmpty(cusInfoSet) ? cdsTranH.getString("cus_code_") :
                cusInfoSet.iterator().next().getShortName_();
        // 客户:{},线路:{},货物:{}
        StringBuilder sb = new StringBuilder(String
                .format(Lang.as("客户简称：%s，线路名称：%s，货物名称：%s%s"),
                        cusName, cdsTranH.getString("line_name_"), cdsTranH.getString("cargo_"), "</br>")
        );
        // 单据类型,变价类型:
        PriceAdjustNoticeEntity.TbType tbType = cdsTranH.getEnum("tb_type_", PriceAdjustNoticeEntity.TbType.class);
        PriceAdjustNoticeEntity.PriceChangeType priceChangeType = cdsTranH.getEnum("price_change_type_", PriceAdjustNoticeEntity.PriceChangeType.class);
        // Enum constant names go into the subject as they stand; only the surrounding labels pass
        // through Lang.
        sb.append(String
                .format(Lang.as("单据类型：%s，变价类型：%s%s"), tbType.name(), priceChangeType.name(), "</br>"));
        // 变动前价格{0}:{1},执行时间:{2}起
        sb.append(String
                .format(Lang.as("变动前价格%s：%s，执行时间：%s起%s"),
                        cdsTranH.getBoolean("contain_tax_") ? Lang.as("（含税）") : "",
                        cdsTranH.getDouble("before_price_"),
                        cdsTranH.getDatetime("execute_before_time_"),
                        "</br>")
        );
        // 变动后价格:{0} ,执行时间:{1} 至 {2}
        sb.append(String
                .format(Lang.as("变动后价格：%s ，执行时间：%s 至 %s%s备注：%s"),
                        cdsTranH.getDouble("after_price_"),
                        cdsTranH.getDatetime("execute_start_time_"),
                        cdsTranH.getDatetime("execute_end_time_"),
                        "</br>",
                        cdsTranH.getString("remark_")
                )
        );
        // custom_ holds the raw customer code, not the short name shown in the subject.
        data.setOption("custom_", cdsTranH.getString("cus_code_"));
        // The change type is stored as the column's string, while the subject line above uses the
        // enum name.
        data.setOption("price_change_type_", cdsTranH.getString("price_change_type_"));
        // 签核完成时状态为生效
        data.setFinish(cdsTranH.getEnum("status_", PriceAdjustNoticeEntity.TbStatus.class) == PriceAdjustNoticeEntity.TbStatus.生效);
        data.setTbNo(tbNo);
        data.setSubject(sb.toString());
        // The remark appears twice: at the end of the subject and again as the workflow remark.
        data.setRemark(cdsTranH.getString("remark_"));
    }

    /**
     * The status update runs first; a failed service call throws DataValidateException carrying
     * the service message, so the entity is never read and no notice goes out.
     */
    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws UserNotFindException, DataValidateException {
        // 将单据状态更新为生效
        ServiceSign svr = new ServiceSign("SvrPriceAdjustNotice.updateStatus")
                .callLocal(this, DataRow.of("tb_no_", tbNo,
                                "status_", PriceAdjustNoticeEntity.TbStatus.生效));
        if (svr.isFail())
            throw new DataValidateException(svr.dataOut().message());
        // 获取单据信息
        PriceAdjustNoticeEntity panEntity = EntityOne.open(this, PriceAdjustNoticeEntity.class,
                where -> where.eq("tb_no_", tbNo)).get();
        String createUser="";
        // Only a 底价 change type notifies the creator here; for every other change type onPass
        // sends nothing.
        if(panEntity.getPrice_change_type_()==PriceAdjustNoticeEntity.PriceChangeType.底价){
            //审核通过后通知制单人
            createUser=panEntity.getCreate_user_();
            new MVDefaultSender(createUser,
                    Lang.as("线路报价变更单审核结果通知"),
                    Lang.as("线路报价变更单审核通过"))
                    .append("<br/>")
                    .append(String.format("%s<a href=\"FrmPriceAdjustNotice.modify?tbNo=%s\">%s</a>",
                            Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                    .send(this);
        }
    }

    /**
     * Loads the notice by number and throws WorkingException when it does not exist. The creator
     * code is taken from the entity after the update step, so the refusal notice is sent whatever
     * the status was.
     */
    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws DataException {
        String user_ = EntityOne.open(this, PriceAdjustNoticeEntity.class,
                        where -> where.eq("tb_no_", tbNo))
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("单据 %s 不存在"), tbNo)))
                .update(item -> {
                    // Status and remark change only while the document is 审核中; in any other status
                    // the row is left as it was, yet the creator is still notified below.
                    if (item.getStatus_() == PriceAdjustNoticeEntity.TbStatus.审核中) {
                        item.setStatus_(PriceAdjustNoticeEntity.TbStatus.草稿);
                        item.setRemark_(checkRemark);
                    }
                })
                .get().getCreate_user_();
        // 发送通知给制单人
        String content = String.format(Lang.as("线路报价变更单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
        // The refusal notice goes to the creator and names the current session user as the
        // refuser, with checkRemark as the reason.
        new MVDefaultSender(user_,
                Lang.as("线路报价变更单审核结果通知"),
                content)
                .append("<br/>")
                .append(Lang.as("拒签原因：%s"), checkRemark)
                .append("<br/>")
                .append("%s<a href=\"FrmPriceAdjustNotice.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo)
                .send(this);
    }

    /**
     * Each next approver gets a fixed title and body, followed by the document link.
     */
    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        //通知下级审核人
        new MVDefaultSender(flowUser,
                Lang.as("您有一张线路报价变更单等待审核"),
                Lang.as("您有一张线路报价变更单等待审核"))
                .append("<br/>")
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmPriceAdjustNotice.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    /**
     * Sends the pass result to userCode, with tbNo in the body and a link to the document.
     */
    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        //通知审核通过结果
        new MVDefaultSender(userCode,
                Lang.as("线路报价变更单审核结果通知"),
                String.format(Lang.as("线路报价变更单%s已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmPriceAdjustNotice.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public List<Class<? extends WorkflowRuleImpl>> getRules() {
        // Five rule classes, returned as an immutable list in this order.
        return List.of(WorkflowUser.class, WorkflowDeptJob.class, WorkflowBasisUser.class,
                WorkflowBasisDept.class, WorkflowParentUser.class);
    }
}
