/*
 * Drives approval of a product BOM document (TBType OM) through the CustomWorkflow hooks: initData
 * fills WorkflowData from the BOM header row, onPass sets the header's Status_ to 1 through the
 * BOM status service, onFail puts a header at status 2 back to 0, and the other hooks send HTML
 * messages through MVDefaultSender. All three message builders fetch the BOM again through
 * DownloadBOMH_B to add its version number and a two-column grid of part codes. Being
 * prototype-scoped, each lookup of the bean from Spring yields a new instance.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.pdm.entity.BomHEntity;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.PdmServices;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@LastModified(main = "张三", name = "张三", date = "2024-03-02")
public class WorkFlowOM extends CustomWorkflow {

    /**
     * Returns an empty list, so no scheme class is offered for this document type.
     */
    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of();
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        // Taken from Spring here to turn the creator's user code into a display name for the
        // subject line.
        var userList = SpringBean.get(UserList.class);

        // Mapping the header row onto BomHEntity lets its fields be read through typed getters
        // instead of by column name.
        BomHEntity entity = cdsTranH.asEntity(BomHEntity.class);
        data.setTb(TBType.OM.name());
        // Status_ 1 is the same value onPass writes, so a header already at 1 is marked finished.
        data.setFinish(entity.getStatus_() == 1);
        data.setTbNo(entity.getTBNo_());
        var cusCode = entity.getCusCode_();
        String cusName;
        // Both batch caches are built before the branch, although only one of them is read.
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        var supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        // A code such as S001 takes the supplier branch, and any other code, for example C001,
        // takes the customer branch; in both branches the code is passed as the second argument of
        // getOrDefault.
        if (cusCode.startsWith("S")) {
            // 以S开头为供应商代码
            cusName = supList.getOrDefault(SupInfoEntity::getShortName_, cusCode);
        } else {
            //客户代码
            cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
        }
        // Lang.as translates the pattern before formatting; the four placeholders take the
        // resolved name, document date, management number and creator name, in that order.
        data.setSubject(String.format(Lang.as("适用对象：%s， 日期：%s， 管理编号：%s， 制单人：%s"), cusName, entity.getTBDate_(),
                entity.getManageNo_(), userList.getName(entity.getAppUser_())));
        data.setRemark(entity.getRemark_());
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // 发送消息提醒
        StringBuffer sb = new StringBuffer();
        // The link points at the BOM edit page and uses the document number both as the tbNo
        // parameter and as the visible text.
        sb.append(String.format("%s <a href=\"TFrmBOM.modify?tbNo=%s\">%s</a> %s", Lang.as("产品BOM表"), tbNo, tbNo, Lang.as("等待审核")))
                .append("<br/>");
        sb.append(subject).append("<br/>");

        // 查询Bom 版本号
        final ServiceSign svr = PdmServices.TAppBOM.DownloadBOMH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
        // When the BOM lookup fails, the message still goes out, carrying only the link and the
        // subject without the version or product rows.
        if (svr.isOk()) {
            DataSet dataOut = svr.dataOut();
            sb.append(String.format(Lang.as("BOM版本号：%d"), dataOut.head().getInt("Ver_"))).append("<br/>");
            sb.append(Lang.as("适用产品")).append("<br/>");
            // Moves the cursor back to the first record before the grid is bound, so rendering
            // starts from the top of the dataset.
            dataOut.first();
            DataGrid grid = new DataGrid(null);
            grid.setDataSet(dataOut);
            // Both grid columns are bound to PartCode_: this one shows the code with width 12, and
            // the next one is a description/specification column on the same field.
            new StringField(grid, Lang.as("料品编号"), "PartCode_", 12);
            new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");

            // 常规表格
            sb.append(grid.toString());
        }

        // The message goes to the approver named by the workflow, and its body is the whole HTML
        // buffer.
        var msg = new MVDefaultSender(flowUser, Lang.as("您有一条产品BOM表等待审核"),
                sb.toString());
        msg.send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // Uses the same layout as the waiting-approval notice, but it goes to userCode with a
        // result title and has no subject line.
        StringBuffer sb = new StringBuffer();
        sb.append(String.format("%s <a href=\"TFrmBOM.modify?tbNo=%s\">%s</a> %s", Lang.as("产品BOM表"), tbNo, tbNo, Lang.as("已经审核通过")))
                .append("<br/>");

        // 查询Bom 版本号
        ServiceSign svr = PdmServices.TAppBOM.DownloadBOMH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isOk()) {
            DataSet dataOut = svr.dataOut();
            sb.append(String.format(Lang.as("BOM版本号：%d"), dataOut.head().getInt("Ver_"))).append("<br/>");
            sb.append(Lang.as("适用产品")).append("<br/>");
            dataOut.first();
            DataGrid grid = new DataGrid(null);
            grid.setDataSet(dataOut);
            new StringField(grid, Lang.as("料品编号"), "PartCode_", 12);
            new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");

            // 常规表格
            sb.append(grid.toString());
        }

        var msg = new MVDefaultSender(userCode, Lang.as("产品BOM表审核结果通知"),
                sb.toString());
        msg.send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
        // elseThrow raises when the status service fails, so a failed update aborts the pass
        // instead of being ignored.
        PdmServices.TAppBOM.update_status
                .callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1))
                .elseThrow();
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        // A missing header raises TBNoNotFindException carrying the document number.
        var head = EntityOne.open(this, BomHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
	// Only a header whose Status_ is 2 is reset; any other status returns without a write or a
	// message.
	if (head.get().getStatus_() != 2) {
	    return;
	}
        // The reset to 0 is written before the creator check, so it happens whether or not a
        // notice is sent.
        head.update(item -> {
            item.setStatus_(0);
        });
        // 制单人不为系统人员
        if (!"99900101".equals(head.get().getAppUser_())) {
            // Bom版本号
            DataSet dataOut = PdmServices.TAppBOM.DownloadBOMH_B.callLocal(this, DataRow.of("TBNo_", tbNo)).elseThrow();
            // 信息内容
            StringBuffer sb = new StringBuffer();
            // Unlike the pass hooks, the version lookup above uses elseThrow, so a failed call
            // raises after the status has been reset and no notice is sent; here the link is split
            // into three format arguments, and the rejecting user's name comes from the current
            // session.
            sb.append(String.format(Lang.as("产品BOM表 %s%s%s 已被 %s 拒签"),
                    String.format("<a href=\"TFrmBOM.modify?tbNo=%s\">", tbNo), tbNo, "</a>",
                    getSession().getUserName())).append("<br/>");
            // checkRemark is inserted as given, so an empty remark leaves the reason blank.
            sb.append(String.format(Lang.as("拒签原因：%s"), checkRemark)).append("<br/>");
            sb.append(String.format(Lang.as("BOM版本号：%d"), dataOut.head().getInt("Ver_"))).append("<br/>");
            sb.append(Lang.as("适用产品")).append("<br/>");
            dataOut.first();
            DataGrid grid = new DataGrid(null);
            grid.setDataSet(dataOut);
            new StringField(grid, Lang.as("料品编号"), "PartCode_", 12);
            new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");

            // 常规表格
            sb.append(grid.toString());
            // The rejection notice goes to the header's creator.
            var msg = new MVDefaultSender(head.get().getAppUser_(), Lang.as("BOM审核拒绝"),
                    sb.toString());
            msg.send(this);
        }
    }

}
