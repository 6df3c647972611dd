/*
 * Spring bean that reads the freight-bill payable tax rate from corp options and returns it as
 * text, not as a number.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 运单应付税率（帐套参数）
 */
@Component
public class TCAPTaxRateSetup {
    /**
     * @return 税率，未设置时为空
     */
    public String getValue(IHandle handle) {
        return OptionStore.getCorp(handle, TCAPTaxRateSetup.class.getSimpleName(), "");
    }

}
