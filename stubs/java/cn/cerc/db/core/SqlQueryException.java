package cn.cerc.db.core;

/** An SQL command failed. */
public class SqlQueryException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SqlQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
