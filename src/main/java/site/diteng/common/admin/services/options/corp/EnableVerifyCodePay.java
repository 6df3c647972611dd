/*
 * Reads the corp flag that requires a verification code for payments, keyed by this class's simple
 * name, with default "0".
 */
package site.diteng.common.admin.services.options.corp;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 付款启用验证码（帐套参数）
 */
public class EnableVerifyCodePay {
    /**
     * @return 是否开启，未设置时为关闭
     */
    public static boolean isOn(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getCorp(handle, EnableVerifyCodePay.class.getSimpleName(), "0"));
    }

}
