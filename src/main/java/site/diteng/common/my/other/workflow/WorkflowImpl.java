package site.diteng.common.my.other.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

import java.util.List;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.my.forms.WorkflowRuleImpl;
import site.diteng.common.my.forms.WorkflowSchemeImpl;

/**
 * Sign-off of a document type, one prototype bean a type (WorkFlow + TB). check starts it, pass and
 * fail are a step's decision.
 */
public interface WorkflowImpl extends IHandle {

    /**
     * True when the document needs no sign-off; otherwise the sign-off is started (its records
     * written, the first approver told) and false is returned.
     */
    boolean check(DataRow cdsTranH);

    /** Step it of the document is approved. */
    void pass(String tbNo, int it, String checkRemark) throws DataException;

    /** Step it of the document is refused. */
    void fail(String tbNo, int it, String checkRemark) throws DataException;

    /** The ways to choose the approval scheme this type offers. */
    List<Class<? extends WorkflowSchemeImpl>> getSchemes();

    /** The ways to name approvers this type offers. */
    List<Class<? extends WorkflowRuleImpl>> getRules();

    /** Approvers of the last started sign-off. */
    List<String> getCheckUsers();

    /** People told of the outcome of the last started sign-off. */
    List<String> getNoticeUsers();

    /** Once the whole sign-off passed: tell the maker. */
    default void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
    }

    /** Once the whole sign-off passed: the follow-up work of the type. */
    void sendQueue(String tbNo);
}
