package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;

/**
 * 作业中止：消息直接显示给用户
 */
public class WorkingException extends DataException {

    public WorkingException(String message) {
        super(message);
    }

    /**
     * @param format 含 %s 的消息格式
     * @param args   填入格式的值
     */
    public WorkingException(String format, Object... args) {
        super(String.format(format, args));
    }

}
