/*
 * Adds no fields: the type marks a missing user and the message carries the detail.
 */
package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;

/**
 * 找不到用户：构造参数为用户代码或说明
 */
public class UserNotFindException extends DataException {

    public UserNotFindException(String message) {
        super(message);
    }

}
