/*
 * Reads the corp's cost calculation method, and reads the unit-price decimal setting from the same
 * key's attached value.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 成本计算方法（帐套参数）
 */
public class CostCalMethod {
    /**
     * Stored values may be these names or their ordinals, so reordering or inserting constants
     * changes what a stored digit means.
     */
    public enum CostCalMethodEnum {
        月末一次加权平均,
        移动加权平均;
    }

    /**
     * @return 成本计算方法（存序号或名称），未设置时为月末一次加权平均
     */
    public static CostCalMethodEnum getMethod(IHandle handle) {
        String value = OptionStore.getCorp(handle, CostCalMethod.class.getSimpleName(), "");
        for (CostCalMethodEnum item : CostCalMethodEnum.values()) {
            // Example: "1" or "移动加权平均" gives 移动加权平均; "", "2" or any other text matches nothing and
            // falls through to the default below.
            if (item.name().equals(value) || String.valueOf(item.ordinal()).equals(value))
                return item;
        }
        return CostCalMethodEnum.月末一次加权平均;
    }

    /**
     * @return 附加值：单价小数位数，以 Utils.roundTo 的负数位数表示，未设置时为 -4
     */
    public static int getPoint(IHandle handle) {
        int point = OptionStore.toInt(OptionStore.getCorpAttached(handle, CostCalMethod.class.getSimpleName(), "4"), 4);
        // The sign is forced negative, so stored "2" and "-2" both give -2, and the default "4"
        // gives -4.
        return -Math.abs(point);
    }

}
