/*
 * Names as approvers the codes in the app_user_ option and ignores the step's own value; a missing
 * option yields an empty list.
 */
package site.diteng.common.my.forms;

import java.util.List;
import java.util.Map;

/**
 * Approvers: the maker of the document.
 */
public class WorkflowBasisUser extends WorkflowRuleImpl {

    @Override
    public String getTitle() {
        return as("制单人员");
    }

    @Override
    public List<String> getUsers(Map<String, String> options, String value) {
        return codes(options.get("app_user_"));
    }
}
