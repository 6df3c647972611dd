/*
 * Reads the per-user factory-price display setting as an int, with 1 as both the default text and
 * the toInt fallback.
 */
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 显示出厂价（用户参数）
 */
public class ShowOutUP {
    /**
     * @return 1 显示，0 不显示，未设置时为 1
     */
    public static int val(IHandle handle) {
        return OptionStore.toInt(OptionStore.getUser(handle, ShowOutUP.class.getSimpleName(), "1"), 1);
    }

}
