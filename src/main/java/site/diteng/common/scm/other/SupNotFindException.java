package site.diteng.common.scm.other;

import cn.cerc.db.core.DataException;

/**
 * 找不到供应商：构造参数为供应商代码或说明
 */
public class SupNotFindException extends DataException {

    public SupNotFindException(String message) {
        super(message);
    }

}
