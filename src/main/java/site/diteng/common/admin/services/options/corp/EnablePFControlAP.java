/*
 * Spring bean for the rule that payments must be generated from a payment application; it gives
 * the rule's on/off state and its title.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 付款单须由付款申请单生成（帐套参数）
 */
@Component
public class EnablePFControlAP {
    public static final String TITLE = "付款单须由付款申请单生成";

    /**
     * @return 是否开启，未设置时为关闭
     */
    public static boolean isOn(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getCorp(handle, EnablePFControlAP.class.getSimpleName(), "0"));
    }

    /**
     * @return 参数名称
     */
    public String getTitle() {
        // The constant holds the raw title, and each call passes it through Lang.as.
        return Lang.as(TITLE);
    }

}
