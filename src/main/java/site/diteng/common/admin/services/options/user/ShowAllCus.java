/*
 * Reads the per-user flag for showing all customers, through getUser with default "1".
 */
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 显示全部客户（用户参数）
 */
public class ShowAllCus {
    /**
     * @return 是否开启，未设置时为开启
     */
    public static boolean isOn(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getUser(handle, ShowAllCus.class.getSimpleName(), "1"));
    }

}
