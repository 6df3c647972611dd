/*
 * Raised by TAppCusInfo.cusRow when no CusInfo row of the company has the given code.
 */
package site.diteng.common.crm.other;

import cn.cerc.db.core.DataException;

/**
 * 找不到客户：构造参数为客户代码或说明
 */
public class CusNotFindException extends DataException {

    public CusNotFindException(String message) {
        super(message);
    }

}
