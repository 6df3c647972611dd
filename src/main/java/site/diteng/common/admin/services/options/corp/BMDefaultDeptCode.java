/*
 * Spring bean that reads the transfer slip's default department code from corp options, keyed by
 * this class's simple name, with an empty default.
 */
package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.OptionStore;

/**
 * 转账单默认部门（帐套参数）
 */
@Component
public class BMDefaultDeptCode {
    /**
     * @return 部门代码，未设置时为空
     */
    public String getValue(IHandle handle) {
        return OptionStore.getCorp(handle, BMDefaultDeptCode.class.getSimpleName(), "");
    }

}
