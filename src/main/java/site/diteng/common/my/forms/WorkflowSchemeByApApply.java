package site.diteng.common.my.forms;

import java.util.Map;

/**
 * Approval scheme chosen for payment applications by amount and subject: condition "amount" or "amount,subject".
 */
public class WorkflowSchemeByApApply extends WorkflowSchemeImpl {

    @Override
    public String getTitle() {
        return as("按付款申请");
    }

    @Override
    public boolean match(Map<String, String> options, String condition) {
        String[] args = condition == null ? new String[0] : condition.split(",", 2);
        return atLeast(options, args.length > 0 ? args[0] : "") && (args.length < 2 || same(options, "subject_", args[1]));
    }
}
