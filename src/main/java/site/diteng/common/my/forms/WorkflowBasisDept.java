/*
 * Names as approvers the comma-separated codes in the dept_manager_ option and ignores the step's
 * own value; a missing option gives no approvers.
 */
package site.diteng.common.my.forms;

import java.util.List;
import java.util.Map;

/**
 * Approvers: the head of the document's department.
 */
public class WorkflowBasisDept extends WorkflowRuleImpl {

    @Override
    public String getTitle() {
        return as("部门主管");
    }

    @Override
    public List<String> getUsers(Map<String, String> options, String value) {
        return codes(options.get("dept_manager_"));
    }
}
