/*
 * Matches a scheme when its trimmed condition equals the custom_ option; a blank or null condition
 * matches every document.
 */
package site.diteng.common.my.forms;

import java.util.Map;

/**
 * Approval scheme chosen by customer.
 */
public class WorkflowSchemeByCustomer extends WorkflowSchemeImpl {

    @Override
    public String getTitle() {
        return as("按客户");
    }

    @Override
    public boolean match(Map<String, String> options, String condition) {
        return same(options, "custom_", condition);
    }
}
