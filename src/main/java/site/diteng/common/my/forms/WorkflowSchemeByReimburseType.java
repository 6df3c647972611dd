/*
 * Matches a scheme when its trimmed condition equals the reimburse_type_ option; a blank or null
 * condition matches every document.
 */
package site.diteng.common.my.forms;

import java.util.Map;

/**
 * Approval scheme chosen by reimbursement type.
 */
public class WorkflowSchemeByReimburseType extends WorkflowSchemeImpl {

    @Override
    public String getTitle() {
        return as("按报销类型");
    }

    @Override
    public boolean match(Map<String, String> options, String condition) {
        return same(options, "reimburse_type_", condition);
    }
}
