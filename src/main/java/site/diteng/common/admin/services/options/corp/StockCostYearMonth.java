/*
 * Reads the stock-cost opening year-month from corp options, keyed by this class's simple name,
 * with an empty default.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 成本期初年月（帐套参数）
 */
public class StockCostYearMonth {
    /**
     * @return 年月（yyyyMM），未设置时为空
     */
    public static String getYearMonth(IHandle handle) {
        return OptionStore.getCorp(handle, StockCostYearMonth.class.getSimpleName(), "");
    }

}
