/*
 * Reads the per-user flag that forbids registering receipts and payments dated other than today,
 * through getUser with default "0".
 */
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 禁止登记非当天的收付款单（用户参数）
 */
public class DisableRegNotTodayAPAR {
    /**
     * @return 是否开启，未设置时为关闭
     */
    public static boolean isOn(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getUser(handle, DisableRegNotTodayAPAR.class.getSimpleName(), "0"));
    }

}
