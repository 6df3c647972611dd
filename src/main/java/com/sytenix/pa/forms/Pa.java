/*
 * Module entry form for asset management, menu id 840, in the management modules group. It
 * supplies the module's readme text, which says the module covers fixed-asset registration,
 * stocktaking and depreciation. It passes function calls to the default dispatcher.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.ModuleForm;

@Webform(id = 840, module = "pa", name = "资产管理", group = MenuGroupEnum.管理模组)
@Permission()
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-03-08")
public class Pa extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return Lang.as("管理固定资产相关的登记、盘点与折旧");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
