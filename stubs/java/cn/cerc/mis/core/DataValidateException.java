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
     * Throws with the message when the two values are equal (null counting as empty), e.g.
     * {@code stopRun(msg, "", code)} stops on an empty code.
     */
    public static void stopRun(String message, String value, String other) throws DataValidateException {
        String a = value == null ? "" : value;
        String b = other == null ? "" : other;
        if (a.equals(b))
            throw new DataValidateException(message);
    }
}
