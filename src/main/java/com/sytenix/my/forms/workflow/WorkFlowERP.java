/*
 * Implements WorkflowImpl directly and works on the generic sign-off tables: wf_flowh holds one
 * header per document, and wf_flowb holds one row per level It_. Rows of Type_ 0 are skipped when
 * signing and are collected as notice recipients. pass signs the caller's level and hands the
 * right to sign (IsSubCheck_) to the next level. Once every signing row has Status_ 1, it closes
 * the header and sends each notice user the record built by getCheckRecord. fail either rejects
 * the whole document or sends it back one level. Both need a header still at Status_ 0 for the
 * current company.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.forms.WorkflowRuleImpl;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.forms.WorkflowUser;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.my.utils.sender.MVWorkflowSender;

@Component
@Scope("prototype")
public class WorkFlowERP implements WorkflowImpl {

    private static final Logger log = LoggerFactory.getLogger(WorkFlowERP.class);
    /**
     * Stays null until setSession is called; getSession returns this value.
     */
    private ISession session;

    @Override
    public boolean check(DataRow cdsTranH) {
        // 始终返回 false，跳过此检查
        return false;
    }

    @Override
    public void pass(String tbNo, final int it,String checkRemark) throws DataException {

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "wf_flowh");
        // Only a header still at Status_ 0 is accepted. A finished or rejected document throws
        // WorkingException before anything is written.
        dsH.add("where CorpNo_='%s' and TBNo_='%s' and Status_=0", this.getCorpNo(), tbNo);
        dsH.open();

        if (dsH.eof()) {
            throw new WorkingException(
                    String.format(Lang.as("单据 %s 的签核状态不是待签核，无法签核，请确认！"), tbNo));
        }

        int uid = dsH.getInt("UID_");

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "wf_flowb");
        // HUID_ ties the body rows to this header's UID_. Ordering by It_ lets the loops below
        // walk the levels from first to last.
        dsB.add("where CorpNo_='%s' and TBNo_='%s' and HUID_=%s", this.getCorpNo(), tbNo, uid);
        dsB.add("order by It_");
        dsB.open();

        if (dsB.eof()) {
            throw new WorkingException(String.format(Lang.as("单据 %s 签核列表为空！"), tbNo));
        }

        //签核本级，并将移交权交给下一级
        String flowUser = "";
        // Walks the signing rows in level order. Earlier levels only record their FlowUser_. The
        // caller's level must already hold IsSubCheck_ and is stamped Status_ 1 with user, remark
        // and time. The first later level then receives IsSubCheck_ and the loop stops. For it = 2
        // over levels 1, 2 and 3: level 1 sets flowUser, level 2 is signed, and level 3 gets the
        // right to sign.
        for (dsB.first(); dsB.fetch(); ) {
            if (dsB.getInt("Type_") == 0) {
                continue;
            }

            //记录上一级签核人；遇到下一级时赋予其移交权
            if (dsB.getInt("It_") < it) {
                flowUser = dsB.getString("FlowUser_");
            } else if (dsB.getInt("It_") != it) {
                dsB.edit();
                dsB.setValue("IsSubCheck_", true);
                dsB.post();
                break;
            } else {
                if (!dsB.getBoolean("IsSubCheck_")) {
                    // The message names the FlowUser_ of the nearest earlier signing level, or an
                    // empty name when there is none.
                    throw new WorkingException(String.format(Lang.as("不支持跳过 %s 进行签核"), flowUser));
                }
                dsB.edit();
                dsB.setValue("Status_", 1);
                dsB.setValue("CheckUser_", this.getUserCode());
                dsB.setValue("CheckRemark_", checkRemark);
                dsB.setValue("CheckTime_", new Datetime());
                dsB.post();
            }
        }

        //是否已经全部签核并获取通知用户列表
        boolean pass = true;
        List<String> informList = new ArrayList<>();
        // A second pass over all rows. Any signing row not at Status_ 1 blocks completion, and
        // Type_ 0 rows are gathered as notice recipients whatever their status.
        for (dsB.first(); dsB.fetch(); ) {
            if (dsB.getInt("Status_") != 1 && dsB.getInt("Type_") != 0) {
                pass = false;
            }

            if (dsB.getInt("Type_") == 0) {
                //整理通知用户列表
                informList.add(dsB.getString("FlowUser_"));
            }
        }

        //若已全部签核，则修改主表状态
        if (pass) {
            dsH.edit();
            dsH.setValue("Status_", 1);
            dsH.setValue("UpdateUser_", this.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            dsH.post();

            //对通知用户进行签核通知
            for (String userCode : informList) {

                // Each notice is sent inside its own try, so a failure for one user is only logged
                // and the remaining users are still notified. The header status is already saved
                // by this point.
                try {
                    //设置信息主题
                    String subject = String.format(Lang.as("订单 %s 已签核"), tbNo);
                    //若用户不为空，则发信息
                    if (!Utils.isEmpty(userCode)) {

                        // The body carries the sign-off history from getCheckRecord plus a link to
                        // FrmMyWorkFlow.detailERP for the document.
                        new MVWorkflowSender(userCode, subject, "")
                                .append(Lang.as("签核记录：%s"), this.getCheckRecord(uid))
                            .append("<br/>")
                            .append("%s<a href=\"FrmMyWorkFlow.detailERP?tbNo=%s\">%s</a>",
                                    Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo).send(this);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
            }
        }

        // SynchroStatus_ is cleared on every pass that gets this far, whether or not the document
        // is now complete.
        dsH.edit();
        dsH.setValue("SynchroStatus_", 0);
        dsH.post();
    }

    @Override
    public void fail(String tbNo, int it,String checkRemark) throws DataException {
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "wf_flowh");
        dsH.add("where CorpNo_='%s' and TBNo_='%s' and Status_=0", this.getCorpNo(), tbNo);
        dsH.open();

        if (dsH.eof()) {
            throw new WorkingException(
                    String.format(Lang.as("单据 %s 的签核状态不是待签核，无法签核，请确认！"), tbNo));
        }

        int uid = dsH.getInt("UID_");

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "wf_flowb");
        dsB.add("where CorpNo_='%s' and TBNo_='%s' and HUID_=%s", this.getCorpNo(), tbNo, uid);
        dsB.add("order by It_");
        dsB.open();

        // When no row exists for level it, the method returns without changes, so header and rows,
        // SynchroStatus_ included, stay as they were.
        if (!dsB.locate("It_", it)) {
            return;
        }

        //第一级或主控拒签则整单退回
        if (it == 1 || dsB.getInt("Type_") == 2) {
            //修改审核状态
            dsH.edit();
            dsH.setValue("Status_", 2);
            dsH.setValue("UpdateUser_", this.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            dsH.post();

            //查询主控并修改审核备注内容
            UserList userList = SpringBean.get(UserList.class);
            // FlowUser_ must be read here while the cursor is still on the located level, because
            // the loop below moves it. That user's name is put in front of the remark that is
            // written to every rejected row.
            String flowUser = dsB.getString("FlowUser_");
            checkRemark = String.format(Lang.as("主控：%s，拒签原因：%s"), userList.getName(flowUser), checkRemark);

            //本级及之前各级审核状态设为拒绝
            for (dsB.first(); dsB.fetch(); ) {
                // Both branches write the same values. Every row with It_ up to and including it
                // gets Status_ 2, the current user, the combined remark and the time, and later
                // levels are left untouched.
                if (it == dsB.getInt("It_")) {
                    dsB.edit();
                    dsB.setValue("Status_", 2);
                    dsB.setValue("CheckUser_", this.getUserCode());
                    dsB.setValue("CheckRemark_", checkRemark);
                    dsB.setValue("CheckTime_", new Datetime());
                    dsB.post();
                } else if (it > dsB.getInt("It_")) {
                    dsB.edit();
                    dsB.setValue("Status_", 2);
                    dsB.setValue("CheckUser_", this.getUserCode());
                    dsB.setValue("CheckRemark_", checkRemark);
                    dsB.setValue("CheckTime_", new Datetime());
                    dsB.post();
                }
            }
        } else {
            //收回本级的移交权
            dsB.edit();
            // Taking IsSubCheck_ away from the rejecting level means it cannot sign again until
            // the previous level passes once more and hands the right back.
            dsB.setValue("IsSubCheck_", false);
            dsB.post();

            //上一级审核状态恢复为待审核
            if (dsB.locate("It_", it - 1)) {
                dsB.edit();
                dsB.setValue("Status_", 0);
                dsB.post();
            }
        }

        // Reached in both the whole-document and the one-level branch, so either kind of rejection
        // clears SynchroStatus_.
        dsH.edit();
        dsH.setValue("SynchroStatus_", 0);
        dsH.post();
    }

    //获取审核记录
    public String getCheckRecord(int uid) {
        // Builds an HTML list of sign-off entries for header uid: one line per row in level order,
        // each starting with "<br>", naming the checker, the check time and the remark.
        UserList userList = SpringBean.get(UserList.class);
        StringBuilder str = new StringBuilder();
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(-1);
        ds.add("select b.*,h.IsERP_ from %s b", "wf_flowb");
        // The join keeps rows only while the header is pending or flagged IsERP_; otherwise the
        // result is an empty string.
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.UID_=b.HUID_ and (h.Status_=0 or h.IsERP_=1)", "wf_flowh");
        ds.add("where b.CorpNo_='%s' and b.HUID_='%s'", this.getCorpNo(), uid);
        ds.add("order by b.It_");
        ds.open();

        for (; ds.fetch(); ) {
            // For headers flagged IsERP_, the Type_ 0 notice rows are left out of the record.
            if (ds.getBoolean("IsERP_") && ds.getInt("Type_") == 0) {
                continue;
            }
            String checkUser = ds.getString("CheckUser_");
            String flower = ds.getString("FlowUser_");
            // A row counts as signed by proxy when ProxyUser_ contains the checker's code. The
            // line then names both the checker and the FlowUser_ they acted for.
            if (ds.getString("ProxyUser_").contains(checkUser)) {
                str.append(String.format("<br>%s. 由 <strong style='color:black'>%s</strong> 代理 <strong style='color:black'>%s</strong> 进行了审核，%s，%s ",
                        ds.recNo(), userList.getName(checkUser), userList.getName(flower), ds.getDatetime("CheckTime_"), ds.getString("CheckRemark_")));
            } else {

                str.append(String.format("<br>%s. 由 <strong style='color:black'>%s</strong> 进行了审核，%s，%s ",
                        ds.recNo(), userList.getName(checkUser), ds.getDatetime("CheckTime_"), ds.getString("CheckRemark_")));
            }
        }
        return str.toString();
    }

    /**
     * Left empty: this hook sends nothing after approval, because pass sends its own notices.
     */
    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {

    }

    @Override
    public ISession getSession() {
        return session;
    }

    public void setSession(ISession session) {
        this.session = session;
    }

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of();
    }

    @Override
    public List<Class<? extends WorkflowRuleImpl>> getRules() {
        return List.of(WorkflowUser.class);
    }

    @Override
    public List<String> getCheckUsers() {
        // Returns null, not an empty list.
        return null;
    }

    @Override
    public List<String> getNoticeUsers() {
        // Returns null, not an empty list.
        return null;
    }

    /**
     * Left empty, so nothing is queued for any document number.
     */
    @Override
    public void sendQueue(String tbNo) {
    }
}
