/*
 * Holds the corp's opening year-month, readable statically or through the Spring bean's getValue,
 * and tests whether a year-month falls before it.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 开帐年月（帐套参数）
 */
@Component
public class AccInitYearMonth {
    /**
     * @return 开帐年月（yyyyMM），未设置时为空
     */
    public static String getYearMonth(IHandle handle) {
        return OptionStore.getCorp(handle, AccInitYearMonth.class.getSimpleName(), "");
    }

    /**
     * @return 开帐年月（yyyyMM），未设置时为空
     */
    public String getValue(IHandle handle) {
        // Makes the same call with the same key and default as the static getYearMonth, so both
        // give the same result for the same handle.
        return OptionStore.getCorp(handle, AccInitYearMonth.class.getSimpleName(), "");
    }

    /**
     * @return 年月是否早于开帐年月，未设置开帐年月时为 false
     */
    public static boolean isLtOpening(IHandle handle, String yearMonth) {
        String opening = getYearMonth(handle);
        // An empty opening or an empty input short-circuits to false; otherwise string order
        // decides, so "202212" before opening "202301" gives true.
        return !Utils.isEmpty(opening) && !Utils.isEmpty(yearMonth) && yearMonth.compareTo(opening) < 0;
    }

}
