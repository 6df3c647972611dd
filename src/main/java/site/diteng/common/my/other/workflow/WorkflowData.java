package site.diteng.common.my.other.workflow;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a workflow knows of the document it signs off: type, number, subject, remark, whether it is
 * already finished, and the options (amount_, dept_, ...) the schemes and rules decide on.
 */
public class WorkflowData {
    private String tb;
    private String tbNo;
    private String subject;
    private String remark;
    private boolean finish;
    private final Map<String, String> options = new LinkedHashMap<>();

    public String tb() {
        return tb;
    }

    public void setTb(String tb) {
        this.tb = tb;
    }

    public String tbNo() {
        return tbNo;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public String subject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String remark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean finish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public void setOption(String key, String value) {
        options.put(key, value == null ? "" : value);
    }

    public Map<String, String> options() {
        return options;
    }
}
