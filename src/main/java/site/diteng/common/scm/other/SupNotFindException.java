/*
 * A DataException subtype, so handlers of DataException also catch it. Its one constructor formats
 * the translated message with the given supplier code.
 */
package site.diteng.common.scm.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

/**
 * 找不到供应商：构造参数为供应商代码，消息说出它
 */
public class SupNotFindException extends DataException {

    public SupNotFindException(String supCode) {
        super(String.format(Lang.as("找不到供应商：%s"), supCode));
    }

}
