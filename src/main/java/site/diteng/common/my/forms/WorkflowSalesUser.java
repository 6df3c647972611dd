/*
 * Names as approvers the codes in the sales_code_ option and ignores the step's own value; a
 * missing option yields an empty list.
 */
package site.diteng.common.my.forms;

import java.util.List;
import java.util.Map;

/**
 * Approvers: the sales person of the document.
 */
public class WorkflowSalesUser extends WorkflowRuleImpl {

    @Override
    public String getTitle() {
        return as("业务人员");
    }

    @Override
    public List<String> getUsers(Map<String, String> options, String value) {
        return codes(options.get("sales_code_"));
    }
}
