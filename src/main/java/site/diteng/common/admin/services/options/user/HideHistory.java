/*
 * Reads a per-user number of days of history to hide, and reports it through an output Variant.
 */
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Variant;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 隐藏历史数据（用户参数）
 */
public class HideHistory {
    /**
     * 用户设置了隐藏天数（大于 0）时返回 true，并把天数写入 day
     */
    public static boolean isHideHistoryData(IHandle handle, Variant day) {
        int value = OptionStore.toInt(OptionStore.getUser(handle, HideHistory.class.getSimpleName(), "0"), 0);
        // The day is written on every call, even when the result is false: "30" sets 30 and
        // returns true, while "0" or "-5" sets that number and returns false.
        day.setValue(value);
        return value > 0;
    }

}
