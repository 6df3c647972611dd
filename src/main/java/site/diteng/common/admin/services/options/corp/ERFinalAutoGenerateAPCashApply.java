/*
 * Reads the corp flag for automatically generating a payment application once an expense claim
 * takes effect, with default "0".
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 费用报销单生效后自动生成付款申请单（帐套参数）
 */
public class ERFinalAutoGenerateAPCashApply {
    /**
     * @return 是否开启，未设置时为关闭
     */
    public static boolean isOn(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getCorp(handle, ERFinalAutoGenerateAPCashApply.class.getSimpleName(), "0"));
    }

}
