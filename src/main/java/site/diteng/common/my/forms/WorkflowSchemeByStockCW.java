/*
 * Matches a scheme when its trimmed condition equals the cwcode_ option; a blank or null condition
 * matches every document.
 */
package site.diteng.common.my.forms;

import java.util.Map;

/**
 * Approval scheme chosen by warehouse.
 */
public class WorkflowSchemeByStockCW extends WorkflowSchemeImpl {

    @Override
    public String getTitle() {
        return as("按仓别");
    }

    @Override
    public boolean match(Map<String, String> options, String condition) {
        return same(options, "cwcode_", condition);
    }
}
