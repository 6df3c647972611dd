/*
 * Keeps the approver and notice lists of the most recent check in instance fields, so
 * getCheckUsers and getNoticeUsers show only that call's result. Head and step records link by
 * wf_flowh.UID_ to wf_flowb.HUID_, with steps numbered from 1, approvers first and notice-only
 * people after. At most one approver step at a time carries IsSubCheck_: takeStep clears it on the
 * signed step and pass sets it on the next pending approver. A thread-local holds the number of
 * the document whose onPass runs, so a check called from inside onPass returns true instead of
 * starting a second sign-off.
 */
package site.diteng.common.my.other.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.WorkflowRuleImpl;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.forms.WorkflowUser;
import site.diteng.common.my.utils.sender.MVDefaultSender;

/**
 * Base of the sign-off of a document type. check starts it: the type fills in the document's data
 * (initData), the corp's scheme set up for the type (table wf_scheme, the first whose condition the
 * document meets) names the approvers step by step (wf_scheme_step, through its rules); the
 * sign-off is written to wf_flowh / wf_flowb and the first approver is told. pass moves it to the
 * next approver, and after the last one the type writes the document's new status (onPass); fail
 * ends it and the type takes the document back (onFail).
 */
public abstract class CustomWorkflow implements WorkflowImpl {
    private static final Logger log = LoggerFactory.getLogger(CustomWorkflow.class);
    /** The document whose sign-off has just passed, while its onPass runs. */
    private static final ThreadLocal<String> PASSING = new ThreadLocal<>();
    /** sign-off status (待签核, 核准, 作废): in progress, passed, refused or withdrawn */
    public static final int Checking = 0;
    public static final int Passed = 1;
    public static final int Refused = 2;
    /** step type: only told, approver */
    public static final int Notice = 0;
    public static final int Approver = 1;

    /**
     * Queries are opened with this object as the handle, so setSession must be called before
     * check, pass or fail.
     */
    private ISession session;
    /**
     * Replaced by check with the lists it computed; kept from an earlier call when check returns
     * early for a finished or passing document.
     */
    private List<String> checkUsers = new ArrayList<>();
    private List<String> noticeUsers = new ArrayList<>();

    /**
     * Called first by check, to fill the type, number, subject, remark, finish flag and options
     * from the document head.
     */
    protected abstract void initData(WorkflowData data, DataRow cdsTranH)
            throws ServiceExecuteException, DataException;

    /**
     * Approvers and people to tell, from the corp's scheme of the type.
     */
    protected void initUsers(WorkflowUsers users, WorkflowData data) throws DataException {
        // Copied so that the default maker added next does not go back into the data's own
        // options.
        Map<String, String> options = new HashMap<>(data.options());
        // The current user counts as maker only when check found none in the head.
        options.putIfAbsent("app_user_", getUserCode());
        MysqlQuery schemes = new MysqlQuery(this);
        schemes.add("select * from %s", "wf_scheme");
        SqlWhere where = schemes.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("TB_", data.tb());
        where.build();
        // Schemes are tried in It_ order and the first that matches is used.
        schemes.add("order by It_");
        schemes.openReadonly();
        while (schemes.fetch()) {
            String schemeClass = schemes.getString("SchemeClass_");
            // A scheme row with no SchemeClass_ is taken without any condition test.
            if (!Utils.isEmpty(schemeClass)) {
                WorkflowSchemeImpl scheme = create(getSchemes(), schemeClass, WorkflowSchemeImpl.class);
                // An unknown class name or an unmet condition moves on to the next scheme row.
                if (scheme == null || !scheme.match(options, schemes.getString("Condition_")))
                    continue;
            }
            MysqlQuery steps = new MysqlQuery(this);
            steps.add("select * from %s", "wf_scheme_step");
            SqlWhere whereStep = steps.addWhere();
            whereStep.eq("CorpNo_", getCorpNo()).eq("SchemeUID_", schemes.getInt("UID_"));
            whereStep.build();
            steps.add("order by It_");
            steps.openReadonly();
            while (steps.fetch()) {
                // Steps whose rule class is not among getRules are skipped; by default only
                // WorkflowUser is known.
                WorkflowRuleImpl rule = create(getRules(), steps.getString("RuleClass_"), WorkflowRuleImpl.class);
                if (rule == null)
                    continue;
                // Any Type_ other than Notice (0) counts as an approver step.
                boolean notice = steps.getInt("Type_") == Notice;
                for (String userCode : rule.getUsers(options, steps.getString("Value_")))
                    users.addUser(userCode, notice);
            }
            // Only the first matching scheme is used; if none matches, users stays empty and check
            // lets the document through without sign-off.
            return;
        }
    }

    /** The document passed its last step: write its new status. */
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
    }

    /** The document was refused: take it back. */
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
    }

    /** Tells the next approver that the document waits for him. */
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // check catches and logs a UserNotFindException from here so the started sign-off stands;
        // pass does not catch it.
        new MVDefaultSender(flowUser, String.format(Lang.as("单据 %s 等待您签核"), tbNo), subject).send(this);
    }

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // No scheme classes by default, so a wf_scheme row naming a SchemeClass_ is skipped unless
        // a subclass lists its class.
        return List.of();
    }

    @Override
    public List<Class<? extends WorkflowRuleImpl>> getRules() {
        return List.of(WorkflowUser.class);
    }

    /**
     * Does nothing by default; pass calls it last, after the notice people are told.
     */
    @Override
    public void sendQueue(String tbNo) {
    }

    @Override
    public boolean check(DataRow cdsTranH) {
        WorkflowData data = new WorkflowData();
        WorkflowUsers users = new WorkflowUsers(this);
        try {
            initData(data, cdsTranH);
            // A finished document, or the one whose onPass is running on this thread, needs no
            // sign-off; the null check keeps a document without number from matching.
            if (data.finish() || data.tbNo() != null && data.tbNo().equals(PASSING.get()))
                return true;
            // the people of the document that the rules name: its maker, sales person and department
            putOption(data, "app_user_", cdsTranH, "AppUser_", "app_user_", "create_user_");
            putOption(data, "sales_code_", cdsTranH, "SalesCode_", "sales_code_");
            putOption(data, "dept_", cdsTranH, "DeptCode_", "dept_code_");
            initUsers(users, data);
        } catch (DataException e) {
            // Turned unchecked because check declares no checked exceptions.
            throw new IllegalStateException(e.getMessage(), e);
        }
        checkUsers = users.getCheckUsers();
        noticeUsers = users.getNoticeUsers();
        // No approver (no matching scheme, or only notice steps) means the document goes through
        // without sign-off.
        if (checkUsers.isEmpty())
            return true;
        String tbNo = data.tbNo();
        WorkflowConfig.updateFlowH_B(this, tbNo);

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "wf_flowh");
        // Opened empty, only to append the new head row.
        dsH.setMaximum(0);
        dsH.open();
        dsH.append();
        dsH.setValue("CorpNo_", getCorpNo());
        dsH.setValue("TB_", data.tb());
        dsH.setValue("TBNo_", tbNo);
        dsH.setValue("Subject_", data.subject());
        dsH.setValue("Remark_", data.remark());
        dsH.setValue("FlowClass_", this.getClass().getSimpleName());
        dsH.setValue("Data_", documentData(cdsTranH));
        dsH.setValue("Status_", Checking);
        dsH.setValue("IsERP_", false);
        dsH.setValue("SynchroStatus_", 0);
        dsH.setValue("AppUser_", getUserCode());
        dsH.setValue("AppDate_", new Datetime());
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        // Re-read to get the UID_ of the row just posted, as the newest head of this number still
        // in Checking.
        int uid = findHead(tbNo, Checking).getInt("UID_");

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "wf_flowb");
        dsB.setMaximum(0);
        dsB.open();
        int it = 0;
        // Approvers take It_ 1 to n in list order and only the first is current; notice people
        // follow: approvers [A, B] and notice [C] give 1 A (current), 2 B, 3 C.
        for (String userCode : checkUsers)
            appendStep(dsB, uid, tbNo, ++it, userCode, Approver, it == 1);
        for (String userCode : noticeUsers)
            appendStep(dsB, uid, tbNo, ++it, userCode, Notice, false);

        String first = checkUsers.get(0);
        try {
            onNotifyNextUser(first, tbNo, data.subject());
            String proxy = WorkflowConfig.getProxyUser(this, first);
            if (!Utils.isEmpty(proxy))
                onNotifyNextUser(proxy, tbNo, data.subject());
        } catch (UserNotFindException e) {
            // A missing user only logs a warning; the records already written stay.
            log.warn(e.getMessage());
        }
        // False tells the caller the document now waits for sign-off.
        return false;
    }

    private static void putOption(WorkflowData data, String option, DataRow cdsTranH, String... fields) {
        if (data.options().containsKey(option))
            return;
        for (String field : fields) {
            if (cdsTranH.hasValue(field)) {
                data.setOption(option, cdsTranH.getString(field));
                return;
            }
        }
    }

    /**
     * The document as the approvers are shown it: its head, and its lines when the head carries them
     * (tranB, a data set as JSON); as JSON.
     */
    private static String documentData(DataRow cdsTranH) {
        // The lines are loaded first and the head copied after, then tranB is removed from the
        // head so the lines appear only once, as the data set's body.
        DataSet data = new DataSet();
        if (cdsTranH.hasValue("tranB"))
            data.setJson(cdsTranH.getString("tranB"));
        data.head().copyValues(cdsTranH);
        data.head().remove("tranB");
        return data.json();
    }

    /**
     * current sets IsSubCheck_, the mark that takeStep and pass use for the step waiting now; the
     * signer and remark fields start empty until the step is signed.
     */
    private void appendStep(MysqlQuery dsB, int uid, String tbNo, int it, String userCode, int type,
            boolean current) {
        dsB.append();
        dsB.setValue("CorpNo_", getCorpNo());
        dsB.setValue("HUID_", uid);
        dsB.setValue("TBNo_", tbNo);
        dsB.setValue("It_", it);
        dsB.setValue("FlowUser_", userCode);
        dsB.setValue("Code_", userCode);
        dsB.setValue("Type_", type);
        dsB.setValue("Status_", Checking);
        dsB.setValue("IsSubCheck_", current);
        dsB.setValue("CheckUser_", "");
        dsB.setValue("ProxyUser_", "");
        dsB.setValue("CheckRemark_", "");
        dsB.post();
    }

    @Override
    public void pass(String tbNo, int it, String checkRemark) throws DataException {
        // Only a head still in Checking is found; a passed or refused sign-off gives no row.
        MysqlQuery dsH = findHead(tbNo, Checking);
        if (dsH.eof())
            throw new WorkingException(String.format(Lang.as("单据 %s 的签核状态不是待签核，无法签核，请确认！"), tbNo));
        MysqlQuery dsB = openSteps(tbNo, dsH.getInt("UID_"));
        // The step is validated and recorded before the next one is looked for.
        takeStep(dsB, tbNo, it, Passed, checkRemark);

        // 移交下一级
        String subject = dsH.getString("Subject_");
        // The first approver step still in Checking, by It_, becomes current; its approver and his
        // proxy are told and pass ends there.
        for (dsB.first(); dsB.fetch();) {
            if (dsB.getInt("Type_") != Notice && dsB.getInt("Status_") == Checking) {
                dsB.edit();
                dsB.setValue("IsSubCheck_", true);
                dsB.post();
                String next = dsB.getString("FlowUser_");
                onNotifyNextUser(next, tbNo, subject);
                String proxy = WorkflowConfig.getProxyUser(this, next);
                if (!Utils.isEmpty(proxy))
                    onNotifyNextUser(proxy, tbNo, subject);
                return;
            }
        }

        // 全部签核通过
        dsH.edit();
        // Reached only when no approver step is left in Checking, so the whole sign-off is passed.
        dsH.setValue("Status_", Passed);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        // the document takes effect in onPass: its own check must let it through, not start a new sign-off
        PASSING.set(tbNo);
        // Removed in finally so that an onPass that throws does not leave this thread skipping
        // sign-off for that number.
        try {
            onPass(tbNo, it, checkRemark);
        } finally {
            PASSING.remove();
        }
        // The maker recorded in the head when the sign-off started is handed on.
        onAfterPass(tbNo, dsH.getString("AppUser_"));
        // Each notice step's person is told the document passed.
        for (dsB.first(); dsB.fetch();) {
            if (dsB.getInt("Type_") == Notice)
                new MVDefaultSender(dsB.getString("FlowUser_"), String.format(Lang.as("单据 %s 已签核通过"), tbNo),
                        subject).send(this);
        }
        sendQueue(tbNo);
    }

    @Override
    public void fail(String tbNo, int it, String checkRemark) throws DataException {
        MysqlQuery dsH = findHead(tbNo, Checking);
        if (dsH.eof())
            throw new WorkingException(String.format(Lang.as("单据 %s 的签核状态不是待签核，无法签核，请确认！"), tbNo));
        MysqlQuery dsB = openSteps(tbNo, dsH.getInt("UID_"));
        // Unlike pass, a refusal at any step ends the whole sign-off; later steps are left in
        // Checking.
        takeStep(dsB, tbNo, it, Refused, checkRemark);
        dsH.edit();
        dsH.setValue("Status_", Refused);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        // Runs after the head is marked Refused.
        onFail(tbNo, it, checkRemark);
    }

    /**
     * Moves to step it and makes sure it is the current step and the user its approver or his proxy; then
     * records the user's sign (status and remark) on it.
     */
    private void takeStep(MysqlQuery dsB, String tbNo, int it, int status, String checkRemark)
            throws WorkingException {
        // A missing step number or a notice step cannot be signed.
        if (!dsB.locate("It_", it) || dsB.getInt("Type_") == Notice)
            throw new WorkingException(String.format(Lang.as("单据 %s 没有第 %s 级签核"), tbNo, it));
        // The step must still be pending and current, so a step cannot be signed ahead of its turn
        // or twice.
        if (dsB.getInt("Status_") != Checking || !dsB.getBoolean("IsSubCheck_"))
            throw new WorkingException(String.format(Lang.as("单据 %s 的第 %s 级不是当前待签核的一级"), tbNo, it));
        String flowUser = dsB.getString("FlowUser_");
        // Besides the step's approver, the proxy configured for him may sign.
        if (!getUserCode().equals(flowUser) && !getUserCode().equals(WorkflowConfig.getProxyUser(this, flowUser)))
            throw new WorkingException(String.format(Lang.as("您不是单据 %s 第 %s 级的签核人"), tbNo, it));
        dsB.edit();
        dsB.setValue("Status_", status);
        dsB.setValue("CheckUser_", getUserCode());
        dsB.setValue("CheckRemark_", checkRemark == null ? "" : checkRemark);
        dsB.setValue("CheckTime_", new Datetime());
        // Clearing the mark leaves no current step until pass marks the next one.
        dsB.setValue("IsSubCheck_", false);
        // ProxyUser_ is filled only when someone other than the approver signed.
        if (!getUserCode().equals(flowUser))
            dsB.setValue("ProxyUser_", getUserCode());
        dsB.post();
    }

    /**
     * Newest head of the number with the given status, at most one row; eof when there is none.
     */
    private MysqlQuery findHead(String tbNo, int status) {
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "wf_flowh");
        SqlWhere where = dsH.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("Status_", status);
        where.build();
        dsH.add("order by UID_ desc");
        dsH.setMaximum(1);
        dsH.open();
        return dsH;
    }

    /**
     * All steps of one head in It_ order, opened so takeStep and pass can edit them.
     */
    private MysqlQuery openSteps(String tbNo, int uid) {
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "wf_flowb");
        SqlWhere where = dsB.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("HUID_", uid);
        where.build();
        dsB.add("order by It_");
        dsB.open();
        return dsB;
    }

    /**
     * Matches the simple class name from the table against the offered classes and builds that
     * class with its no-argument constructor; null for an empty name, no match, or a failed
     * construction, which is logged.
     */
    private static <T> T create(List<? extends Class<? extends T>> classes, String name, Class<T> base) {
        if (Utils.isEmpty(name))
            return null;
        for (Class<? extends T> clazz : classes) {
            if (clazz.getSimpleName().equals(name)) {
                try {
                    return clazz.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    log.error(e.getMessage(), e);
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public List<String> getCheckUsers() {
        return checkUsers;
    }

    @Override
    public List<String> getNoticeUsers() {
        return noticeUsers;
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }
}
