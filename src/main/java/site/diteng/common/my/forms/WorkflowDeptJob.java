package site.diteng.common.my.forms;

import java.util.List;
import java.util.Map;

/**
 * Approvers: the users of the department holding the step's job.
 */
public class WorkflowDeptJob extends WorkflowRuleImpl {

    @Override
    public String getTitle() {
        return as("部门职务");
    }

    @Override
    public List<String> getUsers(Map<String, String> options, String value) {
        return codes(options.get("job_users_"));
    }
}
