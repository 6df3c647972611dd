/*
 * Reads a per-user flag through getUser rather than getCorp, with default "1", unlike the corp
 * flags here, which default to "0".
 */
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 允许查看毛利（用户参数）
 */
public class AllowViewProfit {
    /**
     * @return 是否开启，未设置时为开启
     */
    public static boolean isOn(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getUser(handle, AllowViewProfit.class.getSimpleName(), "1"));
    }

}
