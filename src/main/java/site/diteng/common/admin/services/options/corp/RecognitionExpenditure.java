/*
 * Reads how the corp recognizes expenditure, where the stored value is an enum name or an ordinal.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 支出确认方式（帐套参数）
 */
public class RecognitionExpenditure {
    /**
     * Stored ordinals depend on this order: "0" means 进货即确认支出 and "1" means 付款即确认支出.
     */
    public enum ExpenditureEnum {
        进货即确认支出,
        付款即确认支出;
    }

    /**
     * @return 支出确认方式（存序号或名称），未设置时为进货即确认支出
     */
    public static ExpenditureEnum getValue(IHandle handle) {
        String value = OptionStore.getCorp(handle, RecognitionExpenditure.class.getSimpleName(), "");
        for (ExpenditureEnum item : ExpenditureEnum.values()) {
            // A stored value that matches neither a name nor an ordinal string, such as "" or "7",
            // falls through to the default below.
            if (item.name().equals(value) || String.valueOf(item.ordinal()).equals(value))
                return item;
        }
        return ExpenditureEnum.进货即确认支出;
    }

}
