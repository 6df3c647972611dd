/*
 * Names as approvers the codes in the parent_user_ option and ignores the step's own value; a
 * missing option yields an empty list.
 */
package site.diteng.common.my.forms;

import java.util.List;
import java.util.Map;

/**
 * Approvers: the superior of the maker.
 */
public class WorkflowParentUser extends WorkflowRuleImpl {

    @Override
    public String getTitle() {
        return as("上级主管");
    }

    @Override
    public List<String> getUsers(Map<String, String> options, String value) {
        return codes(options.get("parent_user_"));
    }
}
