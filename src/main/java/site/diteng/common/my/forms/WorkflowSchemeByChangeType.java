/*
 * Matches a scheme when its trimmed condition equals the price_change_type_ option; a blank or
 * null condition matches every document.
 */
package site.diteng.common.my.forms;

import java.util.Map;

/**
 * Approval scheme chosen by price change type.
 */
public class WorkflowSchemeByChangeType extends WorkflowSchemeImpl {

    @Override
    public String getTitle() {
        return as("按变价类型");
    }

    @Override
    public boolean match(Map<String, String> options, String condition) {
        return same(options, "price_change_type_", condition);
    }
}
