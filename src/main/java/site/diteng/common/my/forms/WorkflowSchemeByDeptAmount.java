/*
 * Splits the condition at its first comma into a department and a minimum amount, and both must
 * match; e.g. "D01,5000" matches dept_ D01 with amount_ 5000 or more, while "D01" alone matches
 * any amount.
 */
package site.diteng.common.my.forms;

import java.util.Map;

/**
 * Approval scheme chosen by department and amount: condition "dept,amount".
 */
public class WorkflowSchemeByDeptAmount extends WorkflowSchemeImpl {

    @Override
    public String getTitle() {
        return as("按部门及金额");
    }

    @Override
    public boolean match(Map<String, String> options, String condition) {
        String[] args = condition == null ? new String[0] : condition.split(",", 2);
        return same(options, "dept_", args.length > 0 ? args[0] : "") && atLeast(options, args.length > 1 ? args[1] : "");
    }
}
