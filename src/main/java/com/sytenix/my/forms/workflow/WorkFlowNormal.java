/*
 * Fallback workflow for records with no approval flow. check accepts every header row, and pass
 * and fail always throw WorkingException. The only rule is WorkflowUser, and the notification
 * hooks do nothing.
 */
package com.sytenix.my.forms.workflow;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.my.forms.WorkflowRuleImpl;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.forms.WorkflowUser;
import site.diteng.common.my.other.workflow.WorkflowImpl;

@Component
@Scope("prototype")
public class WorkFlowNormal implements WorkflowImpl {
    /**
     * Session handed in through setSession and returned by getSession; it stays null until set.
     */
    private ISession session;

    @Override
    public boolean check(DataRow cdsTranH) {
        // Every header row is accepted, whatever its content.
        return true;
    }

    @Override
    public void pass(String tbNo, int it, String checkRemark) throws WorkingException {
        // Approval is refused outright with a translated message; fail does the same.
        throw new WorkingException(Lang.as("当前单据暂不支持签核"));
    }

    @Override
    public void fail(String tbNo, int it, String checkRemark) throws WorkingException {
        throw new WorkingException(Lang.as("当前单据暂不支持签核"));
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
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
        // Returns null rather than an empty list, so callers must test for null before iterating;
        // getNoticeUsers does the same.
        return null;
    }

    @Override
    public List<String> getNoticeUsers() {
        return null;
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {

    }

    @Override
    public void sendQueue(String tbNo) {

    }
}
