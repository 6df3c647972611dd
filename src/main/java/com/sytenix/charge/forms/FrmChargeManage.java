/*
 * Registers the charge-management module page. It supplies the module's readme text and hands
 * every function call to the base class's default dispatch.
 */
package com.sytenix.charge.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.ModuleForm;

@Webform(id = 830, module = "FrmChargeManage", name = "费用管理", group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope(value = "prototype")
@LastModified(name = "张三", date = "2024-03-08")
public class FrmChargeManage extends ModuleForm {
    /**
     * Returns the module description, passed through Lang.as so it is shown translated.
     */
    public String getModuleReadme() {
        return Lang.as("管理报销单、物品等费用");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
