package site.diteng.common.my.other.workflow;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The people of a sign-off, in order: approvers, and people only told of the outcome (notice).
 */
public class WorkflowUsers implements IHandle {
    private ISession session;
    private final List<String> checkUsers = new ArrayList<>();
    private final List<String> noticeUsers = new ArrayList<>();

    public WorkflowUsers(IHandle owner) {
        this.session = owner.getSession();
    }

    /**
     * Adds a user as approver, or only to be told (notice); empty codes and repeats are left out.
     */
    public WorkflowUsers addUser(String userCode, boolean notice) {
        if (Utils.isEmpty(userCode))
            return this;
        List<String> list = notice ? noticeUsers : checkUsers;
        if (!list.contains(userCode))
            list.add(userCode);
        return this;
    }

    public List<String> getCheckUsers() {
        return checkUsers;
    }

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
