/*
 * Matches a scheme when its trimmed condition equals the dept_ option; a blank or null condition
 * matches every document.
 */
package site.diteng.common.my.forms;

import java.util.Map;

/**
 * Approval scheme chosen by department.
 */
public class WorkflowSchemeByDept extends WorkflowSchemeImpl {

    @Override
    public String getTitle() {
        return as("按部门");
    }

    @Override
    public boolean match(Map<String, String> options, String condition) {
        return same(options, "dept_", condition);
    }
}
