package site.diteng.common.my.forms;

import java.util.Map;

import cn.cerc.db.core.Lang;

/**
 * A way to choose the approval scheme of a document: a scheme set up with a condition applies when
 * the document's options (set by the workflow's initData) meet it.
 */
public abstract class WorkflowSchemeImpl {

    /** Caption of the way, shown where schemes are set up. */
    public abstract String getTitle();

    /** Whether a scheme with this condition applies to a document with these options. */
    public abstract boolean match(Map<String, String> options, String condition);

    /** Amount at least the condition (a number; empty means any amount). */
    protected static boolean atLeast(Map<String, String> options, String condition) {
        if (condition == null || condition.isBlank())
            return true;
        try {
            return Double.parseDouble(options.getOrDefault("amount_", "0")) >= Double.parseDouble(condition.trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The option equals the condition (empty condition means any value). */
    protected static boolean same(Map<String, String> options, String option, String condition) {
        return condition == null || condition.isBlank() || condition.trim().equals(options.get(option));
    }

    protected static String as(String text) {
        return Lang.as(text);
    }
}
