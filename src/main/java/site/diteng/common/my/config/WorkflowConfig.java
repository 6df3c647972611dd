package site.diteng.common.my.config;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.vcl.UIForm;

import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.other.workflow.CustomWorkflow;

/**
 * Sign-off helpers of the document pages and services: the approve / refuse buttons of the current
 * approver, withdrawing a document's sign-off, and the proxy of an approver (table wf_proxy).
 */
public class WorkflowConfig {

    /**
     * Adds the approve and refuse buttons to the footer when the user is the approver (or his proxy)
     * of the step flowIt of the document in sign-off; they call the form's action with flowTBNo,
     * flowIt, isAgree (1 approve, 0 refuse) and flowRemark.
     */
    public static void addWorkflowButton(IForm form, String tbNo, String flowIt, UIFooter footer, UIForm uiForm,
            String action) {
        if (Utils.isEmpty(tbNo) || Utils.isEmpty(flowIt) || footer == null)
            return;
        MysqlQuery query = new MysqlQuery(form);
        query.add("select b.FlowUser_,b.It_ from %s h", "wf_flowh");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.HUID_=h.UID_", "wf_flowb");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", form.getCorpNo()).eq("h.TBNo_", tbNo).eq("h.Status_", CustomWorkflow.Checking)
                .eq("b.It_", flowIt).eq("b.Status_", CustomWorkflow.Checking).eq("b.IsSubCheck_", true);
        where.build();
        query.openReadonly();
        if (query.eof())
            return;
        String flowUser = query.getString("FlowUser_");
        String userCode = form.getUserCode();
        if (!userCode.equals(flowUser) && !userCode.equals(getProxyUser(form, flowUser)))
            return;
        String url = String.format("%s?flowTBNo=%s&flowIt=%s", action, encode(tbNo), encode(flowIt));
        footer.addButton(Lang.as("同意"), String.format("javascript:location.href='%s&isAgree=1'", url));
        footer.addButton(Lang.as("拒签"), String.format(
                "javascript:var r=prompt('%s');if(r)location.href='%s&isAgree=0&flowRemark='+encodeURIComponent(r)",
                Lang.as("请输入拒签备注"), url));
    }

    /**
     * The document is taken back while in sign-off: its sign-off in progress is withdrawn.
     */
    public static void updateFlowH_B(IHandle handle, String tbNo) {
        withdraw(handle, tbNo, false);
    }

    /**
     * The document is taken back after sign-off: its sign-off, passed or in progress, is withdrawn so
     * that it is signed off again.
     */
    public static void updateFlowStatus(IHandle handle, String tbNo) {
        withdraw(handle, tbNo, true);
    }

    private static void withdraw(IHandle handle, String tbNo, boolean passedToo) {
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select * from %s", "wf_flowh");
        SqlWhere where = dsH.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo);
        if (!passedToo)
            where.eq("Status_", CustomWorkflow.Checking);
        where.build();
        dsH.open();
        while (dsH.fetch()) {
            int status = dsH.getInt("Status_");
            if (status != CustomWorkflow.Checking && status != CustomWorkflow.Passed)
                continue;
            dsH.edit();
            dsH.setValue("Status_", CustomWorkflow.Refused);
            dsH.setValue("UpdateUser_", handle.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            dsH.post();
            MysqlQuery dsB = new MysqlQuery(handle);
            dsB.add("select * from %s", "wf_flowb");
            SqlWhere whereB = dsB.addWhere();
            whereB.eq("CorpNo_", handle.getCorpNo()).eq("HUID_", dsH.getInt("UID_"))
                    .eq("Status_", CustomWorkflow.Checking);
            whereB.build();
            dsB.open();
            while (dsB.fetch()) {
                dsB.edit();
                dsB.setValue("Status_", CustomWorkflow.Refused);
                dsB.setValue("IsSubCheck_", false);
                dsB.setValue("CheckRemark_", Lang.as("单据已撤回，签核作废"));
                dsB.post();
            }
        }
    }

    /**
     * The user who signs off for the given user today, empty when none.
     */
    public static String getProxyUser(IHandle handle, String userCode) {
        if (Utils.isEmpty(userCode))
            return "";
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ProxyUser_,DateFrom_,DateTo_ from %s", "wf_proxy");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", userCode);
        where.build();
        query.openReadonly();
        Datetime now = new Datetime();
        while (query.fetch()) {
            Datetime from = query.getDatetime("DateFrom_");
            Datetime to = query.getDatetime("DateTo_");
            if (from != null && !from.isEmpty() && from.after(now))
                continue;
            if (to != null && !to.isEmpty() && to.before(now))
                continue;
            return query.getString("ProxyUser_");
        }
        return "";
    }

    private static String encode(String value) {
        return java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8);
    }
}
