/*
 * Renders a placeholder settings page for the TAcc module that prints only a localized
 * under-construction line, with no inputs or service calls.
 */
package com.sytenix.accounting.forms;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.page.HtmlPage;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;

/**
 * 财务基础设置功能页面
 */
@Webform(module = "TAcc", name = "基础设置", group = MenuGroupEnum.基本设置)
@Permission
@Component
@Scope("prototype")
public class FrmTAccBase extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        HtmlPage page = new HtmlPage(this);
        HtmlWriter div = page.getContent();

        // The page content is this single translated sentence.
        div.print(Lang.as("此功能正在建设中"));
        return page;
    }

    @Override
    public String _call(String func) throws Exception {
        // Passes the requested function name to the base class's default dispatch.
        return super.callDefault(func);
    }
}
