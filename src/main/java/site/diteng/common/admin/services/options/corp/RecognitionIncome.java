/*
 * Reads how the corp recognizes income, where the stored value is an enum name or an ordinal.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 收入确认方式（帐套参数）
 */
public class RecognitionIncome {
    /**
     * Stored ordinals depend on this order: "0" means 销售即确认收入 and "1" means 收款即确认收入.
     */
    public enum IncomeEnum {
        销售即确认收入,
        收款即确认收入;
    }

    /**
     * @return 收入确认方式（存序号或名称），未设置时为销售即确认收入
     */
    public static IncomeEnum getValue(IHandle handle) {
        String value = OptionStore.getCorp(handle, RecognitionIncome.class.getSimpleName(), "");
        for (IncomeEnum item : IncomeEnum.values()) {
            // Unmatched values, such as "" or "2", fall through to 销售即确认收入 below.
            if (item.name().equals(value) || String.valueOf(item.ordinal()).equals(value))
                return item;
        }
        return IncomeEnum.销售即确认收入;
    }

}
