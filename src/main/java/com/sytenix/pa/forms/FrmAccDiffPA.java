/*
 * Opens a search page for this module by handing the form to VuiSearchEnvironment and returning
 * the page it builds. Each request gets a new prototype-scoped instance, and other function ids go
 * to the default dispatcher.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.LastModified;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.VuiSearchEnvironment;

@LastModified(name = "王小明", date = "2023-10-08")
@Webform(module = "pa", group = MenuGroupEnum.管理报表, name = "固定资产与总账对账")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
public class FrmAccDiffPA extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // The form declares no fields of its own, so everything on the page comes from the search
        // environment.
        return new VuiSearchEnvironment(this).getPage();
    }

    @Override
    public String _call(String funcId) throws Exception {
        // A named function call is resolved by the default dispatch in the parent class.
        return super.callDefault(funcId);
    }
}
