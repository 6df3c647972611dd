/*
 * Reads the corp flag for automatically generating a payment once a payment application takes
 * effect, with default "0".
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 付款申请单生效后自动生成付款单（帐套参数）
 */
public class PFFinalAutoGenerateAP {
    /**
     * @return 是否开启，未设置时为关闭
     */
    public static boolean isOn(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getCorp(handle, PFFinalAutoGenerateAP.class.getSimpleName(), "0"));
    }

}
