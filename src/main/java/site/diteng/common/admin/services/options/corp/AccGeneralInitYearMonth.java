/*
 * Holds the corp's general-ledger opening year-month, compares other year-months against it, and
 * clamps earlier ones up to it.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 总帐开帐年月（帐套参数）
 */
public class AccGeneralInitYearMonth {
    /**
     * @return 总帐开帐年月（yyyyMM），未设置时为空
     */
    public static String getYearMonth(IHandle handle) {
        return OptionStore.getCorp(handle, AccGeneralInitYearMonth.class.getSimpleName(), "");
    }

    /**
     * @return 年月是否早于总帐开帐年月，未设置开帐年月时为 false
     */
    public static boolean isLtAccOpening(IHandle handle, String yearMonth) {
        String opening = getYearMonth(handle);
        // The comparison is plain string order, which matches time order only while both values
        // are six-digit yyyyMM; for example "202303" against opening "202304" compares negative,
        // so the result is true.
        return !Utils.isEmpty(opening) && !Utils.isEmpty(yearMonth) && yearMonth.compareTo(opening) < 0;
    }

    /**
     * @return 早于总帐开帐年月时返回开帐年月，否则原样返回
     */
    public static String getAccOpening(IHandle handle, String yearMonth) {
        // Example: with opening "202304", "202301" becomes "202304" and "202306" comes back
        // unchanged; with no opening stored, every input comes back unchanged.
        return isLtAccOpening(handle, yearMonth) ? getYearMonth(handle) : yearMonth;
    }

}
