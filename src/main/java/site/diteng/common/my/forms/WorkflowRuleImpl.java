package site.diteng.common.my.forms;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.Lang;

/**
 * A way to name the approvers of a step of an approval scheme: from the value the step is set up with
 * and the document's options (set by the workflow's initData and by the engine: "app_user_" the
 * maker, "sales_code_" the sales person, "dept_" the department, "dept_manager_" its head,
 * "parent_user_" the maker's superior, "job_users_" the users holding the step's job in the
 * department, comma separated).
 */
public abstract class WorkflowRuleImpl {

    /** Caption of the way, shown where schemes are set up. */
    public abstract String getTitle();

    /** The user codes that approve the step. */
    public abstract List<String> getUsers(Map<String, String> options, String value);

    /** The non-empty codes of a comma-separated list. */
    protected static List<String> codes(String value) {
        List<String> result = new ArrayList<>();
        if (value != null) {
            for (String code : value.split(",")) {
                if (!code.isBlank())
                    result.add(code.trim());
            }
        }
        return result;
    }

    protected static String as(String text) {
        return Lang.as(text);
    }
}
