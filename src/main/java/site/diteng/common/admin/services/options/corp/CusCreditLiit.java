/*
 * Reads the customer credit-limit control flag and, from the same key's attached value, whether
 * the limit includes the deposit.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 客户信用额度控制（帐套参数）
 */
public class CusCreditLiit {
    /**
     * @return 是否开启，未设置时为关闭
     */
    public static boolean isOn(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getCorp(handle, CusCreditLiit.class.getSimpleName(), "0"));
    }

    /**
     * @return 附加值：额度是否含保证金，未设置时为 false
     */
    public static boolean getAttachedValue(IHandle handle) {
        // Reads the attached value with its own "0" default, separately from isOn, so callers
        // decide whether to check isOn first.
        return OptionStore.isTrue(OptionStore.getCorpAttached(handle, CusCreditLiit.class.getSimpleName(), "0"));
    }

}
