/*
 * Menu module entry for "McTradeCost", the module that the cost adjustment form is registered
 * under. It gives the module's readme text and sends calls to the default handler.
 */
package com.sytenix.trade.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.ModuleForm;

@Webform(id = 850, module = "McTradeCost", name = "贸易成本", group = MenuGroupEnum.管理模组)
@Permission("users")
@Component
@Scope("prototype")
@LastModified(name = "李四", date = "2024-03-08")
public class McTradeCost extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return Lang.as("计算各项成本与利润");
    }

    /**
     * Function calls go through the base form's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
