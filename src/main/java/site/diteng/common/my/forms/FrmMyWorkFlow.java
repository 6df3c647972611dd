/*
 * Drives the user's sign-off pages. execute lists the open steps for the user and for anyone he
 * currently stands in for, plus the sign-offs he started. Their links call pass or fail, which
 * hand the decision to the check service and redirect back. The result text is left in a per-user
 * memory buffer, which the next execute or detail page shows once and then clears. detail loads
 * one sign-off through the download and send-list services and renders its record, plus the stored
 * document when the type has a parser bean. Proxy rules always go through
 * WorkflowConfig.getProxyUser.
 */
package site.diteng.common.my.forms;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.other.workflow.AbstractApprovalsParserBills;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.sign.TradeServices;

/**
 * The user's sign-off list: the documents waiting for the user (or for whom the user stands in) at
 * their current step, passed or failed here, and the sign-offs the user started; the detail of one
 * document shows its sign-off record and, for a type with an approval view, the document itself.
 */
@Webform(module = "my", name = "我的签核", group = MenuGroupEnum.日常操作)
@Component
@Permission("users")
@Scope("prototype")
public class FrmMyWorkFlow extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("我的签核"));
        UISheetHelp help = new UISheetHelp(page.getToolBar(this));
        help.addLine(Lang.as("列出等待您签核的单据，可同意或拒签，拒签需输入拒签备注"));
        // The message that check stored is shown and then blanked, so reloading the page does not
        // show it again.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMyWorkFlow")) {
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        UserList userList = SpringBean.get(UserList.class);

        DataSet todo = getTodoList();
        // The count in the heading is the number of rows loaded, which getTodoList caps at 500.
        page.appendContent(html -> html.print("<h4>%s（%s）</h4>", Lang.as("待我签核"), todo.size()));
        DataGrid grid = page.createGrid(page.getContent(), todo);
        grid.setId("todo");
        new ItField(grid);
        StringField tbNo = new StringField(grid, Lang.as("单号"), "TBNo_", 6);
        // The document number links to the detail page of that sign-off.
        tbNo.createUrl((row, url) -> url.setSite("FrmMyWorkFlow.detail").putParam("tbNo", row.getString("TBNo_")));
        new StringField(grid, Lang.as("单别"), "TB_", 2);
        StringField subject = new StringField(grid, Lang.as("主题"), "Subject_", 16);
        subject.createText((row, html) -> html.print(subjectHtml(row.getString("Subject_"))));
        StringField appUser = new StringField(grid, Lang.as("发起人"), "AppUser_", 4);
        // The initiator's code is turned into a name through the UserList cache and escaped before
        // printing.
        appUser.createText((row, html) -> html.print(StringField.htmlEncode(userList.getName(row.getString("AppUser_")))));
        new DateTimeField(grid, Lang.as("发起时间"), "AppDate_", 6);
        new StringField(grid, Lang.as("签核级"), "It_", 2);
        // opera is only a column id. Its cell is built from the row's TBNo_ and It_ by
        // outputActions.
        StringField opera = new StringField(grid, Lang.as("操作"), "opera", 6);
        opera.createText((row, html) -> outputActions(html, row.getString("TBNo_"), row.getInt("It_")));

        DataSet mine = getStartedList();
        page.appendContent(html -> html.print("<h4>%s</h4>", Lang.as("我发起的签核")));
        DataGrid grid2 = page.createGrid(page.getContent(), mine);
        grid2.setId("mine");
        new ItField(grid2);
        StringField tbNo2 = new StringField(grid2, Lang.as("单号"), "TBNo_", 6);
        tbNo2.createUrl((row, url) -> url.setSite("FrmMyWorkFlow.detail").putParam("tbNo", row.getString("TBNo_")));
        new StringField(grid2, Lang.as("单别"), "TB_", 2);
        StringField subject2 = new StringField(grid2, Lang.as("主题"), "Subject_", 16);
        subject2.createText((row, html) -> html.print(subjectHtml(row.getString("Subject_"))));
        new DateTimeField(grid2, Lang.as("发起时间"), "AppDate_", 6);
        StringField status = new StringField(grid2, Lang.as("状态"), "Status_", 4);
        // Shows each started sign-off's state as text instead of the stored number.
        status.createText((row, html) -> html.print(getStatusText(row.getInt("Status_"))));
        return page;
    }

    /** Approves the step It of the document. */
    public IPage pass() {
        return check(true);
    }

    /** Refuses the step It of the document, with the remark given. */
    public IPage fail() {
        return check(false);
    }

    /**
     * Shared by pass and fail. The tbNo, it and remark parameters go into the head sent to the
     * check service. An it that is missing or not numeric becomes 0, and a missing remark becomes
     * an empty string.
     */
    private IPage check(boolean agree) {
        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        String remark = getRequest().getParameter("remark");
        DataSet dataIn = new DataSet();
        dataIn.head()
                .setValue("TBNo_", tbNo)
                .setValue("It_", Utils.strToIntDef(it, 0))
                .setValue("IsAgree_", agree)
                .setValue("CheckRemark_", remark == null ? "" : remark);
        // Runs the check service locally. Either its failure message or a success line is buffered
        // for the page that the redirect below opens.
        ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMyWorkFlow")) {
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", String.format(agree ? Lang.as("单据 %s 已同意") : Lang.as("单据 %s 已拒签"), tbNo));
        }
        String back = getRequest().getParameter("back");
        // The detail page's buttons send back=detail, which returns the user to that document. The
        // list links send no back value, so they return to the list.
        if ("detail".equals(back) && !Utils.isEmpty(tbNo))
            return new RedirectPage(this, UrlRecord.builder("FrmMyWorkFlow.detail").put("tbNo", tbNo).build().getUrl());
        return new RedirectPage(this, "FrmMyWorkFlow");
    }

    /** The sign-off of a document signed in the ERP (same page as detail). */
    public IPage detailERP() {
        // Renders exactly the same page as detail.
        return detail();
    }

    /** The sign-off of one document: its record, its approvers and, where the type has one, its approval view. */
    public IPage detail() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmMyWorkFlow", Lang.as("我的签核"));
        header.setPageTitle(Lang.as("签核明细"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMyWorkFlow")) {
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        String tbNo = getRequest().getParameter("tbNo");
        // Without a tbNo, only a message is shown.
        if (Utils.isEmpty(tbNo))
            return page.setMessage(Lang.as("单号不允许为空"));

        // The download service returns the sign-off record in its head and the steps as its rows,
        // and getCurrentStep scans those rows.
        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail())
            return page.setMessage(svr.dataOut().message());
        DataRow head = svr.dataOut().head();
        // A successful call whose head has no TBNo_ means this number has no sign-off record.
        if (!head.hasValue("TBNo_"))
            return page.setMessage(String.format(Lang.as("单据 %s 没有签核记录"), tbNo));
        ServiceSign list = TradeServices.SvrMyWorkFlow.getSendList.callLocal(this, DataRow.of("TBNo_", tbNo));
        // A failed send-list call is not fatal: an empty row makes the flow and notice lines print
        // empty text.
        DataRow sendList = list.isOk() ? list.dataOut().head() : new DataRow();

        UserList userList = SpringBean.get(UserList.class);
        String tb = head.getString("TB_");
        page.appendContent(html -> {
            html.print("<div class=\"flowDetail\">");
            html.print("<p><b>%s</b>：%s（%s）</p>", Lang.as("单号"), StringField.htmlEncode(tbNo), StringField.htmlEncode(tb));
            html.print("<p><b>%s</b>：%s</p>", Lang.as("主题"), subjectHtml(head.getString("Subject_")));
            html.print("<p><b>%s</b>：%s</p>", Lang.as("备注"), StringField.htmlEncode(head.getString("Remark_")));
            html.print("<p><b>%s</b>：%s</p>", Lang.as("发起人"), StringField.htmlEncode(userList.getName(head.getString("AppUser_"))));
            html.print("<p><b>%s</b>：%s</p>", Lang.as("状态"), getStatusText(head.getInt("Status_")));
            html.print("<p><b>%s</b>：%s%s</p>", Lang.as("签核流程"), sendList.getString("launch"), sendList.getString("check"));
            html.print("<p><b>%s</b>：%s</p>", Lang.as("通知人员"), sendList.getString("notice"));
            html.print("<p><b>%s</b>：%s</p>", Lang.as("签核记录"), head.getString("Remark"));
            html.print("</div>");
        });

        outputApprovalView(page, tb, tbNo);

        // 当前签核人可直接同意或拒签
        int it = getCurrentStep(svr.dataOut());
        // Buttons appear only while the sign-off is Checking and a step is waiting for this user.
        // back=detail brings the user back here after deciding.
        if (head.getInt("Status_") == CustomWorkflow.Checking && it > 0) {
            UIFooter footer = page.getFooter();
            String url = UrlRecord.builder("FrmMyWorkFlow.pass").put("tbNo", tbNo).put("it", it).put("back", "detail").build().getUrl();
            footer.addButton(Lang.as("同意"), url);
            String failUrl = UrlRecord.builder("FrmMyWorkFlow.fail").put("tbNo", tbNo).put("it", it).put("back", "detail").build().getUrl();
            footer.addButton(Lang.as("拒签"), failScript(failUrl));
        }
        return page;
    }

    /**
     * The document as its type's approval view shows it, from the head and lines the sign-off carries
     * (wf_flowh.Data_, a data set as JSON); nothing when the type has no view or the sign-off no data.
     */
    private void outputApprovalView(UICustomPage page, String tb, String tbNo) {
        // When there is no parser bean for the document type, the type has no approval view and
        // nothing is printed.
        AbstractApprovalsParserBills parser = AbstractApprovalsParserBills.getBean(tb);
        if (parser == null)
            return;
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Data_ from %s", "wf_flowh");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo);
        where.build();
        // If several head rows exist for the number, the newest by UID_ is used.
        query.add("order by UID_ desc");
        query.setMaximum(1);
        query.openReadonly();
        if (query.eof() || Utils.isEmpty(query.getString("Data_")))
            return;
        // Data_ holds a DataSet as JSON. Its head fills the horizontal form and its rows fill the
        // grid, while the parser chooses the columns and the toolbar.
        DataSet data = new DataSet().setJson(query.getString("Data_"));
        UIFormHorizontal form = new UIFormHorizontal(page.getContent());
        form.setId("approvalHead");
        form.setRecord(data.head());
        parser.initHeadColumns(form);
        DataGrid grid = page.createGrid(page.getContent(), data);
        grid.setId("approvalBody");
        parser.initBodyColumns(grid, this);
        parser.initToolBar(page.getToolBar(this), data);
    }

    /** The step It_ waiting for the user (or for whom he stands in), 0 when none. */
    private int getCurrentStep(DataSet steps) {
        // Scans the steps in order and returns the first one that is not a Notice step, is still
        // Checking and is active, and is held by the user or by someone whose proxy today is the
        // user. Example: suppose step 2 is Checking for A, and B is A's proxy today. For B this
        // returns 2; for anyone else it returns 0, and detail then shows no buttons.
        for (DataRow row : steps) {
            if (row.getInt("Type_") == CustomWorkflow.Notice || row.getInt("Status_") != CustomWorkflow.Checking
                    || !row.getBoolean("IsSubCheck_"))
                continue;
            String flowUser = row.getString("FlowUser_");
            if (getUserCode().equals(flowUser) || getUserCode().equals(WorkflowConfig.getProxyUser(this, flowUser)))
                return row.getInt("It_");
        }
        return 0;
    }

    /** The subject as text, but for the line breaks and the bold span the sign-offs write into it. */
    private static String subjectHtml(String subject) {
        String bold = "<span style=\"color:blue;font-weight:bold;padding-right:0em\">";
        // The whole subject is escaped first. Only <br>, </br>, </span> and this exact bold
        // opening tag are turned back into markup, so any other tag prints as text. For example,
        // a<br>b<i> shows a line break followed by the literal b<i>.
        return StringField.htmlEncode(subject).replace("&lt;br&gt;", "<br>").replace("&lt;/br&gt;", "</br>")
                .replace(StringField.htmlEncode(bold), bold).replace("&lt;/span&gt;", "</span>");
    }

    private static void outputActions(cn.cerc.db.core.HtmlWriter html, String tbNo, int it) {
        String passUrl = UrlRecord.builder("FrmMyWorkFlow.pass").put("tbNo", tbNo).put("it", it).build().getUrl();
        String failUrl = UrlRecord.builder("FrmMyWorkFlow.fail").put("tbNo", tbNo).put("it", it).build().getUrl();
        // Both hrefs are escaped because the refuse link is a javascript: string that contains
        // quotes.
        html.print("<a href=\"%s\">%s</a> ", StringField.htmlEncode(passUrl), Lang.as("同意"));
        html.print("<a href=\"%s\">%s</a>", StringField.htmlEncode(failScript(failUrl)), Lang.as("拒签"));
    }

    private static String failScript(String url) {
        // Prompts for the refuse remark. Cancelling returns null and stays on the page, while an
        // empty answer still submits with an empty remark. The url already carries a query string
        // from UrlRecord, so &remark= is appended to it.
        return String.format("javascript:var r=prompt('%s');if(r!=null)location.href='%s&remark='+encodeURIComponent(r)",
                Lang.as("请输入拒签备注"), url);
    }

    private static String getStatusText(int status) {
        // Only Checking and Passed get their own text; every other value shows the
        // refused-or-voided text.
        return switch (status) {
            case CustomWorkflow.Checking -> Lang.as("签核中");
            case CustomWorkflow.Passed -> Lang.as("已核准");
            default -> Lang.as("已拒签或作废");
        };
    }

    /** The current steps waiting for the user, or for the users he stands in for today. */
    private DataSet getTodoList() {
        // Collects the users whose steps this user may act on: himself, plus each user who named
        // him as proxy. A user is added only when getProxyUser returns this user for today, so a
        // proxy row outside its date window adds nobody.
        List<String> users = new ArrayList<>();
        users.add(getUserCode());
        MysqlQuery proxies = new MysqlQuery(this);
        proxies.add("select distinct UserCode_ from %s", "wf_proxy");
        SqlWhere wp = proxies.addWhere();
        wp.eq("CorpNo_", getCorpNo()).eq("ProxyUser_", getUserCode());
        wp.build();
        proxies.openReadonly();
        while (proxies.fetch()) {
            String userCode = proxies.getString("UserCode_");
            if (getUserCode().equals(WorkflowConfig.getProxyUser(this, userCode)))
                users.add(userCode);
        }

        // The head and the step must both be Checking, the step must be active and must not be a
        // Notice step. Results are sorted with the newest request first and capped at 500.
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.TBNo_,h.TB_,h.Subject_,h.AppUser_,h.AppDate_,b.It_,b.FlowUser_");
        query.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.HUID_=h.UID_", "wf_flowh", "wf_flowb");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", getCorpNo()).eq("h.Status_", CustomWorkflow.Checking)
                .eq("b.Status_", CustomWorkflow.Checking).eq("b.IsSubCheck_", true)
                .neq("b.Type_", CustomWorkflow.Notice).in("b.FlowUser_", users);
        where.build();
        query.add("order by h.AppDate_ desc");
        query.setMaximum(500);
        query.openReadonly();
        return query;
    }

    /** The latest sign-offs the user started. */
    private DataSet getStartedList() {
        // Includes sign-offs of every status, newest UID_ first, capped at 100.
        MysqlQuery query = new MysqlQuery(this);
        query.add("select TBNo_,TB_,Subject_,AppDate_,Status_ from %s", "wf_flowh");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("AppUser_", getUserCode());
        where.build();
        query.add("order by UID_ desc");
        query.setMaximum(100);
        query.openReadonly();
        return query;
    }
}
