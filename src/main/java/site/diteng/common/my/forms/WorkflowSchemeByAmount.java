package site.diteng.common.my.forms;

import java.util.Map;

/**
 * Approval scheme chosen by amount: the document amount is at least the condition.
 */
public class WorkflowSchemeByAmount extends WorkflowSchemeImpl {

    @Override
    public String getTitle() {
        return as("按金额");
    }

    @Override
    public boolean match(Map<String, String> options, String condition) {
        return atLeast(options, condition);
    }
}
