/*
 * Saves one corp-level option per call: Code_ in the input row names the option and Value_ holds
 * its value. The value is written with OptionStore.setCorp for the handle's corp, and the answer's
 * head echoes both fields.
 */
package site.diteng.csp.local;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import site.diteng.common.admin.services.options.OptionStore;
import site.diteng.csp.api.ApiVineOptions;

/**
 * 保存帐套参数（参数代码为参数类的简单类名）
 */
@Component
public class CspVineOptions implements ApiVineOptions {

    @Override
    public DataSet saveOption(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // An empty code returns state 0 with a message before anything is stored.
        String code = headIn.getString("Code_");
        if (Utils.isEmpty(code))
            return dataOut.setMessage(Lang.as("参数代码不允许为空！")).setState(0);
        OptionStore.setCorp(handle, code, headIn.getString("Value_"));
        dataOut.head().setValue("Code_", code).setValue("Value_", headIn.getString("Value_"));
        return dataOut.setOk();
    }

}
