/*
 * Holds one row's import outcome: a success flag, the uid of the data created, and a message.
 */
package site.diteng.common.admin.other.excel;

/**
 * 导入一行的结果：是否成功、生成资料的 UID_、说明
 */
public class ImportResult {
    /**
     * Not final, so fail() can turn a success into a failure later; uid and message stay
     * unchanged.
     */
    private boolean ok;
    private final int uid;
    private final String message;

    public ImportResult(boolean ok, int uid, String message) {
        this.ok = ok;
        this.uid = uid;
        this.message = message;
    }

    public static ImportResult succeed(int uid, String message) {
        return new ImportResult(true, uid, message);
    }

    /**
     * Failures carry uid 0, which getAssociateDataUidList skips.
     */
    public static ImportResult fail(String message) {
        return new ImportResult(false, 0, message);
    }

    /**
     * 标记为失败
     */
    public ImportResult fail() {
        this.ok = false;
        return this;
    }

    public boolean isOk() {
        return ok;
    }

    public int getUid() {
        return uid;
    }

    public String getMessage() {
        // A null message reads as an empty string.
        return message == null ? "" : message;
    }

}
