/*
 * Reads the restaurant business-day flag and, from the same key's attached value, the current
 * business date.
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 启用餐饮营业日（帐套参数）
 */
public class EnableRestaurantDate {
    /**
     * @return 是否开启，未设置时为关闭
     */
    public static boolean isOn(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getCorp(handle, EnableRestaurantDate.class.getSimpleName(), "0"));
    }

    /**
     * @return 附加值：当前营业日，未设置时为今天
     */
    public static FastDate getRestaurantDate(IHandle handle) {
        String value = OptionStore.getCorpAttached(handle, EnableRestaurantDate.class.getSimpleName(), "");
        // An empty attached value gives a FastDate from the no-argument constructor; any other
        // value is parsed by the string constructor, so the stored text must be in a form that
        // constructor accepts.
        return Utils.isEmpty(value) ? new FastDate() : new FastDate(value);
    }

}
