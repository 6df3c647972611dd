/*
 * Module entry form for production cost, open to the users permission; it returns a short readme
 * describing the module and routes calls through the base module's default dispatch.
 */
package com.sytenix.cost.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.ModuleForm;

@Webform(id = 850, module = "McProduceCost", name = "生产成本", group = MenuGroupEnum.管理模组)
@Component
@Scope("prototype")
@Permission("users")
public class McProduceCost extends ModuleForm {

    public String getModuleReadme() {
        return Lang.as("计算各项成本与利润");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
