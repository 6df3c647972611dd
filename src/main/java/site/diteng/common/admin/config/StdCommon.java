/*
 * Corp-level checks of the standard edition, read from the corp's options through OptionStore and
 * turned into booleans.
 */
package site.diteng.common.admin.config;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 标准版的公共判断
 */
public class StdCommon {

    /**
     * @return 帐套是否为代理记帐帐套（帐套参数 QFAccounting），未设置时为否
     */
    public static boolean isQFAccounting(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getCorp(handle, "QFAccounting", "0"));
    }

}
