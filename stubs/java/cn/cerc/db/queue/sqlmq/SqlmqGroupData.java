/*
 * Holds the counts that inProgress reads for one group; getPercent rounds down and gives 100 for
 * an empty group, so 3 done of 7 gives 42.
 */
package cn.cerc.db.queue.sqlmq;

import cn.cerc.db.core.Datetime;

/** The progress of a message group (see {@link SqlmqContainer#inProgress(String)}). */
public class SqlmqGroupData {
    private String groupCode;
    private String project;
    private int total;
    private int done;
    private int failed;
    private int running;
    private int waiting;
    private int currentStep;
    private int maxStep;
    private Datetime createTime;

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    /** Messages in the group. */
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getDone() {
        return done;
    }

    public void setDone(int done) {
        this.done = done;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public int getRunning() {
        return running;
    }

    public void setRunning(int running) {
        this.running = running;
    }

    public int getWaiting() {
        return waiting;
    }

    public void setWaiting(int waiting) {
        this.waiting = waiting;
    }

    /** The lowest step not done yet. */
    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    public int getMaxStep() {
        return maxStep;
    }

    public void setMaxStep(int maxStep) {
        this.maxStep = maxStep;
    }

    public Datetime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Datetime createTime) {
        this.createTime = createTime;
    }

    /** Done messages in percent of all. */
    public int getPercent() {
        return total == 0 ? 100 : done * 100 / total;
    }
}
