/*
 * Reads how the corp keeps object books, where the stored value is an enum name or an ordinal.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 启用对象帐（帐套参数）
 */
public class EnableObjBook {
    /**
     * Stored ordinals depend on this order: "0" means 不启用 and "1" means 对象代码核算.
     */
    public enum EnableObjbookEnum {
        不启用,
        对象代码核算;
    }

    /**
     * @return 对象帐的核算方式（存序号或名称），未设置时为不启用
     */
    public static EnableObjbookEnum getVersion(IHandle handle) {
        String value = OptionStore.getCorp(handle, EnableObjBook.class.getSimpleName(), "");
        for (EnableObjbookEnum item : EnableObjbookEnum.values()) {
            // A stored value that matches neither a name nor an ordinal string, such as "" or "5",
            // falls through to 不启用.
            if (item.name().equals(value) || String.valueOf(item.ordinal()).equals(value))
                return item;
        }
        return EnableObjbookEnum.不启用;
    }

}
