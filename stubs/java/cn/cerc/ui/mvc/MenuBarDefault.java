package cn.cerc.ui.mvc;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;

/** The menu bar of a form: the way back to the home page, then the form's name. */
@Component
public class MenuBarDefault implements IMenuBar {

    @Override
    public String buildMenusBar(IForm form) {
        String name = form.getName() != null ? form.getName() : form.getClass().getSimpleName();
        return "<nav><a href=\"FrmDefault\">" + UIComponent.htmlEncode(Lang.as("首页")) + "</a> &gt; <span>"
                + UIComponent.htmlEncode(name) + "</span></nav>";
    }
}
