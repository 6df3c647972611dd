/*
 * Names as approvers the non-blank, trimmed codes of the step's own comma-separated value, without
 * consulting the document's options.
 */
package site.diteng.common.my.forms;

import java.util.List;
import java.util.Map;

/**
 * Approvers: the users named by the step.
 */
public class WorkflowUser extends WorkflowRuleImpl {

    @Override
    public String getTitle() {
        return as("指定人员");
    }

    @Override
    public List<String> getUsers(Map<String, String> options, String value) {
        return codes(value);
    }
}
