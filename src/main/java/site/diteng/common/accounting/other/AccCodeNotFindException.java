/*
 * A DataException subtype whose one constructor hands its message to the parent unchanged.
 */
package site.diteng.common.accounting.other;

import cn.cerc.db.core.DataException;

/**
 * 找不到会计科目：构造参数为科目代码或说明
 */
public class AccCodeNotFindException extends DataException {

    public AccCodeNotFindException(String message) {
        super(message);
    }

}
