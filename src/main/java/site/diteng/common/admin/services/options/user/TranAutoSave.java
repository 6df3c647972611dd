/*
 * Reads the per-user auto-save interval in seconds through getUser, with "0" as the default and 0
 * as the toInt fallback.
 */
package site.diteng.common.admin.services.options.user;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 单据自动保存间隔（用户参数）
 */
public class TranAutoSave {
    /**
     * @return 自动保存的间隔秒数，0 为不自动保存（未设置时）
     */
    public static int getSecond(IHandle handle) {
        return OptionStore.toInt(OptionStore.getUser(handle, TranAutoSave.class.getSimpleName(), "0"), 0);
    }

}
