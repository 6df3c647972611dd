/*
 * Adds no fields: the type marks a missing document and the message carries the detail.
 */
package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;

/**
 * 找不到单据：构造参数为单号或说明
 */
public class TBNoNotFindException extends DataException {

    public TBNoNotFindException(String message) {
        super(message);
    }

}
