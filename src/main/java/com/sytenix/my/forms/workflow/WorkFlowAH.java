/*
 * Runs warehouse-transfer documents through the shared workflow base class, with approval routed
 * by warehouse. initData uses the receiving warehouse as the routing option and builds a subject
 * naming both the receiving and sending warehouses. Approval sets status 1 through the stock
 * service with NotSendQueue_ set. The follow-up work lives in sendQueue: an optional U9 sync and,
 * under moving-weighted-average costing, a queued cost recalculation. Rejection resets a status-2
 * TranB3H header to 0 in SQL and messages the applicant, and the notify hooks send links to the
 * document's edit page.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.options.corp.CostCalMethod;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.my.forms.WorkflowSchemeByStockCW;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.StockServices;
import site.diteng.common.trade.queue.QueueCostPrice;
import site.diteng.common.trade.queue.data.CostPriceData;

@Component
@Scope("prototype")
@LastModified(name = "陈晓", date = "2023-11-30")
public class WorkFlowAH extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // Only the warehouse scheme is used, fed by the cwcode_ option set in initData.
        return List.of(WorkflowSchemeByStockCW.class);
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        data.setTb(TBType.AH.name());
        String srcCW = cdsTranH.getString("SrcWHCode_");
        String tarCW = cdsTranH.getString("TarWHCode_");
        // The receiving warehouse is listed first, so source "A01" and target "B02" give
        // "...B02...A01".
        String subject = String.format(Lang.as("调入仓别：%s，调出仓别：%s"), //
                tarCW, srcCW);
        // Only the target warehouse is passed as the routing option; the source warehouse appears
        // in the subject alone.
        data.setOption("cwcode_", tarCW);
        // Status_ 1 marks the flow finished; any other status keeps it open.
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        data.setTbNo(cdsTranH.getString("TBNo_"));
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        new MVDefaultSender(flowUser, Lang.as("您有一条库别调拨单等待审核"), subject)
                .append("<br/>") //
                .append(String.format("%s<a href=\"TFrmTranAH.modify?tbNo=%s\">%s</a>", Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo)) //
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        new MVDefaultSender(userCode, Lang.as("库别调拨单审核结果通知"), String.format(Lang.as("库别调拨单 %s 已经审核通过"), tbNo)) //
                .append("<br/>") //
                .append(String.format("%s<a href=\"TFrmTranAH.modify?tbNo=%s\">%s</a>", //
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo)) //
                .send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        // NotSendQueue_ true is sent together with status 1; the U9 sync and cost queueing for
        // this document are done in sendQueue instead.
        var svr = StockServices.TAppTranAH.update_status.callLocal(this, //
                DataRow.of("TBNo_", tbNo, "Status_", 1, "NotSendQueue_", true));
        if (svr.isFail()) {
            throw new DataValidateException(svr.dataOut().message());
        }
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        var ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranB3H");
        // The CorpNo_ filter limits the lookup to the current company's transfer with this number.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        // An unknown document number aborts rejection with TBNoNotFindException.
        if (ds.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // Only status 2 is reverted to 0, stamped with the current user and time, and posted
        // before the applicant is messaged.
        if (ds.getInt("Status_") == 2) {
            ds.edit();
            ds.setValue("Status_", 0);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
            String subject = String.format(Lang.as("库别调拨单 %s 已被 %s 拒签"), tbNo, this.getSession().getUserName());
            // AppUser_ is read from the posted row to address the rejection notice with the reason
            // and a document link.
            String userCode = ds.getString("AppUser_");

            new MVDefaultSender(userCode, //
                    subject, String.format(Lang.as("拒签原因：%s"), checkRemark)) //
                    .append("<br/>") //
                    .append(String.format("%s<a href=\"TFrmTranAH.modify?tbNo=%s\">%s</a>", //
                            Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo)) //
                    .send(this);
        }
    }

    @Override
    public void sendQueue(String tbNo) {
        // 向 U9 传输资料
        var pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
        if (pluginsOne.isPresent()) {
            pluginsOne.get().syncToU9(this, tbNo, 1);
        }

        // 仓库间调拨 排队重新计算成本
        CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
        // Cost recalculation is queued only under moving-weighted-average costing; any other
        // method skips this step.
        if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
            var data = new CostPriceData(tbNo, 1);

            // The cost queue comes from the Spring context, and the job for this document is
            // appended locally.
            var queue = SpringBean.get(QueueCostPrice.class);
            queue.appendToLocal(this, data);
        }
    }
}
