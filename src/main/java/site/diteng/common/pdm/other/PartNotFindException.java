/*
 * Signals, as a DataException, that a product could not be found.
 */
package site.diteng.common.pdm.other;

import cn.cerc.db.core.DataException;

/**
 * 找不到商品：构造参数为料号或说明
 */
public class PartNotFindException extends DataException {

    public PartNotFindException(String message) {
        super(message);
    }

}
