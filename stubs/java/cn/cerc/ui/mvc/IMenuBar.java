package cn.cerc.ui.mvc;

import cn.cerc.mis.core.IForm;

/** Builds the HTML of the menu bar shown for a form (a bean implements it). */
public interface IMenuBar {

    String buildMenusBar(IForm form);
}
