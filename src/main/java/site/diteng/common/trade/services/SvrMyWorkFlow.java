/*
 * A service over the sign-off tables. openHead picks a document's latest wf_flowh row, or its
 * latest pending one, and openSteps loads that head's wf_flowb steps in It_ order; the public
 * methods build on these two. check hands a decision to the WorkflowImpl bean named in the head's
 * FlowClass_ inside a transaction. download, existWorkFlow, getAuditRecord and getSendList read
 * the latest head and turn its steps into output fields. These use user names from UserList and
 * html-encode names and remarks.
 */
package site.diteng.common.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowImpl;

/**
 * Sign-off records of the documents (wf_flowh, wf_flowb): a step's decision, and what the pages
 * show of a document's sign-off.
 */
@Component
@Scope("prototype")
public class SvrMyWorkFlow extends CustomService {

    /**
     * Decision of the user on step It_ of document TBNo_: IsAgree_ approves, else refuses with
     * CheckRemark_; run by the sign-off of the document's type.
     */
    public boolean check() {
        DataRow headIn = dataIn().head();
        // the document forms name the step in the first record, the sign-off list in the head
        DataRow step = headIn.hasValue("TBNo_") || dataIn().size() == 0 ? headIn : dataIn().records().get(0);
        String tbNo = step.getString("TBNo_");
        int it = step.getInt("It_");
        // A missing IsAgree_ counts as approval; only an explicit false refuses. The flag and the
        // remark are always read from the head, even when the step comes from a record.
        boolean agree = !headIn.exists("IsAgree_") || headIn.getBoolean("IsAgree_");
        String remark = headIn.getString("CheckRemark_");
        if (Utils.isEmpty(tbNo))
            return fail(Lang.as("单号不允许为空"));
        // Only a refusal needs a remark; an approval may carry an empty one.
        if (!agree && Utils.isEmpty(remark))
            return fail(Lang.as("请输入拒签备注！"));
        // Only a pending head is accepted. A document whose latest sign-off is passed or refused
        // gets the not-pending message.
        MysqlQuery head = openHead(tbNo, true);
        if (head.eof())
            return fail(String.format(Lang.as("单据 %s 的签核状态不是待签核，无法签核，请确认！"), tbNo));
        WorkflowImpl flow = getFlow(head.getString("FlowClass_"));
        if (flow == null)
            return fail(String.format(Lang.as("单据 %s 的签核方式 %s 不存在"), tbNo, head.getString("FlowClass_")));
        // A DataException raised by pass or fail becomes the service's failure message, and the
        // commit is skipped. Other exceptions are not caught here.
        try (Transaction tx = new Transaction(this)) {
            if (agree)
                flow.pass(tbNo, it, remark);
            else
                flow.fail(tbNo, it, remark);
            tx.commit();
        } catch (DataException e) {
            return fail(e.getMessage());
        }
        return true;
    }

    /**
     * The document's last sign-off: head (Subject_, Remark_, Status_, AppUser_, FlowClass_, and the
     * sign-off record as html in Remark), its steps in the body; empty head when it has none.
     */
    public boolean download() {
        String tbNo = dataIn().head().getString("TBNo_");
        // Unlike check, this takes the latest head whatever its status.
        MysqlQuery head = openHead(tbNo, false);
        if (head.eof())
            return true;
        // Every column of the head row is copied into the output head, not just the ones listed in
        // the method comment.
        dataOut().head().copyValues(head.current());
        MysqlQuery steps = openSteps(head.getInt("UID_"));
        // The html record is built from the same step query before the copy loop. Both walks begin
        // with steps.first(), so each one reads the steps from the start.
        dataOut().head().setValue("Remark", getRecord(steps));
        for (steps.first(); steps.fetch();) {
            dataOut().append();
            dataOut().current().copyValues(steps.current());
        }
        dataOut().first();
        return true;
    }

    /**
     * Whether the document has a sign-off in progress or passed (ExistWorkFlow_).
     */
    public boolean existWorkFlow() {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = openHead(tbNo, false);
        // Only Checking or Passed count, so a refused sign-off or a document without one reports
        // false.
        boolean exist = !head.eof() && (head.getInt("Status_") == CustomWorkflow.Checking
                || head.getInt("Status_") == CustomWorkflow.Passed);
        dataOut().head().setValue("ExistWorkFlow_", exist);
        return true;
    }

    /**
     * The sign-off record of the document as html (result).
     */
    public boolean getAuditRecord() {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = openHead(tbNo, false);
        // A document without a sign-off gets an empty string.
        dataOut().head().setValue("result", head.eof() ? "" : getRecord(openSteps(head.getInt("UID_"))));
        return true;
    }

    /**
     * Who started the document's sign-off (launch), its approvers and their decisions (check), the
     * people told of the outcome (notice, separated by &amp;emsp;).
     */
    public boolean getSendList() {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = openHead(tbNo, false);
        DataRow headOut = dataOut().head();
        // Without a head, placeholder texts are returned and Status_ is not set.
        if (head.eof()) {
            headOut.setValue("launch", "");
            headOut.setValue("check", Lang.as("未设置"));
            headOut.setValue("notice", Lang.as("未设置"));
            return true;
        }
        UserList userList = SpringBean.get(UserList.class);
        headOut.setValue("launch", String.format(Lang.as("%s 于 %s 发起签核"), UIComponent.htmlEncode(userList.getName(head.getString("AppUser_"))),
                head.getDatetime("AppDate_")));
        MysqlQuery steps = openSteps(head.getInt("UID_"));
        StringBuilder check = new StringBuilder();
        List<String> notice = new ArrayList<>();
        for (steps.first(); steps.fetch();) {
            String name = UIComponent.htmlEncode(userList.getName(steps.getString("FlowUser_")));
            // Notice steps only feed the notice list; they get no line in the approver text.
            if (steps.getInt("Type_") == CustomWorkflow.Notice) {
                notice.add(name);
                continue;
            }
            String state = switch (steps.getInt("Status_")) {
                case CustomWorkflow.Passed -> Lang.as("已同意");
                case CustomWorkflow.Refused -> Lang.as("已拒签");
                // A step that is neither passed nor refused is shown as one of two waiting labels,
                // depending on IsSubCheck_.
                default -> steps.getBoolean("IsSubCheck_") ? Lang.as("签核中") : Lang.as("待签核");
            };
            // Each line is numbered with the step's It_, so notice steps leave gaps, e.g.
            // approvers at It_ 1 and 3 with a notice at 2 give lines "1." and "3.". Every line
            // starts with <br>, so the text begins with a break.
            check.append(String.format("<br>%s. %s %s %s", steps.getInt("It_"), name, state,
                    Utils.isEmpty(steps.getString("CheckRemark_")) ? "" : UIComponent.htmlEncode(steps.getString("CheckRemark_"))));
        }
        headOut.setValue("check", check.toString());
        headOut.setValue("notice", notice.isEmpty() ? Lang.as("未设置") : String.join("&emsp;", notice));
        // Status_ is set only on this path, where a head exists.
        headOut.setValue("Status_", head.getInt("Status_"));
        return true;
    }

    /**
     * Builds the audit text from decided steps only: notice steps and steps still Checking are
     * skipped. The counter numbers the kept steps from 1, unlike the It_ numbering in getSendList.
     * Any status other than Passed is written as a refusal.
     */
    private String getRecord(MysqlQuery steps) {
        UserList userList = SpringBean.get(UserList.class);
        StringBuilder str = new StringBuilder();
        int no = 0;
        for (steps.first(); steps.fetch();) {
            if (steps.getInt("Type_") == CustomWorkflow.Notice || steps.getInt("Status_") == CustomWorkflow.Checking)
                continue;
            String checkUser = steps.getString("CheckUser_");
            String flowUser = steps.getString("FlowUser_");
            String decision = steps.getInt("Status_") == CustomWorkflow.Passed ? Lang.as("同意") : Lang.as("拒签");
            // When CheckUser_ is set and differs from FlowUser_, the step was decided by someone
            // else, and the text names both users.
            if (!Utils.isEmpty(checkUser) && !checkUser.equals(flowUser))
                str.append(String.format(Lang.as("<br>%s. 由 <strong style='color:black'>%s</strong> 代理 <strong style='color:black'>%s</strong> 进行了审核（%s），%s，%s "),
                        ++no, UIComponent.htmlEncode(userList.getName(checkUser)), UIComponent.htmlEncode(userList.getName(flowUser)), decision,
                        steps.getDatetime("CheckTime_"), UIComponent.htmlEncode(steps.getString("CheckRemark_"))));
            else
                str.append(String.format(Lang.as("<br>%s. 由 <strong style='color:black'>%s</strong> 进行了审核（%s），%s，%s "),
                        ++no, UIComponent.htmlEncode(userList.getName(flowUser)), decision, steps.getDatetime("CheckTime_"),
                        UIComponent.htmlEncode(steps.getString("CheckRemark_"))));
        }
        return str.toString();
    }

    /** The document's last sign-off, or only one in progress. */
    private MysqlQuery openHead(String tbNo, boolean checking) {
        MysqlQuery head = new MysqlQuery(this);
        head.add("select * from %s", "wf_flowh");
        SqlWhere where = head.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo);
        // With checking set, only a pending sign-off can match, so an older passed or refused one
        // is not returned.
        if (checking)
            where.eq("Status_", CustomWorkflow.Checking);
        where.build();
        // Sorting by UID_ descending and keeping one row yields the document's most recent
        // sign-off.
        head.add("order by UID_ desc");
        head.setMaximum(1);
        head.openReadonly();
        return head;
    }

    private MysqlQuery openSteps(int uid) {
        MysqlQuery steps = new MysqlQuery(this);
        steps.add("select * from %s", "wf_flowb");
        SqlWhere where = steps.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("HUID_", uid);
        where.build();
        // It_ order sets the order of the lines in both html texts.
        steps.add("order by It_");
        steps.openReadonly();
        return steps;
    }

    /**
     * Returns null for an empty name, a missing Spring context or an unknown bean. Otherwise the
     * bean gets this service's session, so its pass and fail run for the calling user.
     */
    private WorkflowImpl getFlow(String beanName) {
        ApplicationContext context = SpringBean.context();
        if (Utils.isEmpty(beanName) || context == null || !context.containsBean(beanName))
            return null;
        WorkflowImpl flow = context.getBean(beanName, WorkflowImpl.class);
        flow.setSession(this.getSession());
        return flow;
    }
}
