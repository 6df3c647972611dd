package site.diteng.common.admin.other;

import cn.cerc.db.core.DataException;

/**
 * 找不到帐套：构造参数为帐套代码或说明
 */
public class CorpNotFindException extends DataException {

    public CorpNotFindException(String message) {
        super(message);
    }

}
