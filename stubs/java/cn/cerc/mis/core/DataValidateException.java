package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class DataValidateException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataValidateException(String message) {
        super(message);
    }

    /**
     * Throws with the message when the condition holds.
     */
    public static void stopRun(String message, boolean condition) throws DataValidateException {
        if (condition)
            throw new DataValidateException(message);
    }

    /**
     * Throws when the value is empty; the message may hold one %s for the field name.
     */
    public static void stopRun(String message, String value, String field) throws DataValidateException {
        if (value == null || value.isEmpty())
            throw new DataValidateException(message.contains("%s") ? String.format(message, field) : message);
    }
}
