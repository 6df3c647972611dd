/*
 * Reads the corp flag for multi-unit price quotes on sales, which is kept under its own key, apart
 * from the purchase-side flag.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 销售启用多单位报价（帐套参数）
 */
public class EnableMultiUnitQuotePriceCC {
    /**
     * @return 是否开启，未设置时为关闭
     */
    public static boolean isOn(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getCorp(handle, EnableMultiUnitQuotePriceCC.class.getSimpleName(), "0"));
    }

}
