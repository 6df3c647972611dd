/*
 * Adds no fields; the type marks an unsupported document type.
 */
package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;

/**
 * 不支持的单别
 */
public class TBNotSupportException extends DataException {

    public TBNotSupportException(String message) {
        super(message);
    }

}
