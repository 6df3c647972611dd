package cn.cerc.mis.tools;

import cn.cerc.db.core.DataException;

/**
 * Stored data could not be brought up to date.
 */
public class DataUpdateException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataUpdateException(String message) {
        super(message);
    }

}
