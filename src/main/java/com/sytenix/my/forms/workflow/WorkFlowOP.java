/*
 * Handles approval of a production work report (TBType OP) for CustomWorkflow: initData builds
 * WorkflowData straight from the header row's columns, onPass sets Status_ to 1 through the
 * manufacture status service, and onFail resets a ProDayH header from 2 to 0 with a direct query.
 * Notices are plain MVDefaultSender messages with a link to the report's detail page, and none of
 * them reads the document again.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.ManufactureServices;

@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2023-11-30")
public class WorkFlowOP extends CustomWorkflow {

    /**
     * Returns no scheme classes.
     */
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of();
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        data.setTb(TBType.OP.name());
        // The subject shows the raw AppUser_ code, with no user-name lookup.
        String subject = String.format(Lang.as("报工人：%s"), cdsTranH.getString("AppUser_"));
        // A header whose Status_ is 1, the value onPass writes, counts as finished.
        data.setFinish(cdsTranH.getInt("Status_") == 1);
        data.setTbNo(cdsTranH.getString("TBNo_"));
        data.setSubject(subject);
        data.setRemark(cdsTranH.getString("Remark_"));
    }

    @Override
    public void onPass(String tbNo, int it, String checkRemark) throws DataValidateException {
        ServiceSign svr = ManufactureServices.TAppODToTB.update_status
                .callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1));
        // A failed status call is turned into a DataValidateException carrying the service's own
        // message.
        if (svr.isFail()) {
            throw new DataValidateException(svr.dataOut().message());
        }
    }

    @Override
    public void onFail(String tbNo, int it, String checkRemark) throws DataException {
        // Reads the header row by company and document number; all columns are selected because
        // the row is edited and posted back.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "ProDayH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        ds.open();
        // An unknown document number raises TBNoNotFindException rather than being ignored.
        if (ds.eof())
            throw new TBNoNotFindException(tbNo);
        // Only status 2 is reset; any other status leaves the row untouched and sends nothing.
        if (ds.getInt("Status_") == 2) {
            ds.edit();
            ds.setValue("Status_", 0);
            // The editing user and the current time are stamped together with the status change.
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
            String subject = String.format(Lang.as("生产报工单 %s 已被 %s 拒签"), tbNo, getSession().getUserName());
            // AppUser_ is read from the posted row, so the notice reaches the report's creator;
            // its body holds the reason and a link to the report page.
            new MVDefaultSender(ds.getString("AppUser_"), subject, String.format(Lang.as("拒签原因：%s"), checkRemark))
                    .append("<br/>").append(String.format("%s<a href=\"TFrmBOMDayProduce.modify?tbNo=%s\">%s</a>",
                            Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                    .send(this);
        }
    }

    @Override
    public void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // The workflow's own subject becomes the body, followed by the detail link.
        new MVDefaultSender(flowUser, Lang.as("您有一条生产报工单等待审核"), subject)
                .append("<br/>").append(String.format("%s<a href=\"TFrmBOMDayProduce.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // Goes to userCode with the document number in the body, followed by the same detail link.
        new MVDefaultSender(userCode, Lang.as("生产报工单审核结果通知"),
                String.format(Lang.as("生产报工单 %s 已经审核通过"), tbNo))
                .append("<br/>").append(String.format("%s<a href=\"TFrmBOMDayProduce.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

}
