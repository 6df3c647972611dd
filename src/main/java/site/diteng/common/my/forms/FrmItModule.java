/*
 * Module page for the information centre. It supplies the text describing the module and extends
 * the inherited menu order with the kanban and address book forms.
 */
package site.diteng.common.my.forms;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import site.diteng.common.my.forms.ui.ModuleForm;

/**
 * The module page "it": kanban contents, devices and playback, the kanban binding and the company address
 * book.
 */
@Webform(module = "it", name = "信息中心", group = MenuGroupEnum.管理模组)
@Component("it")
@Permission("users")
@Scope("prototype")
public class FrmItModule extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return Lang.as("看板内容、看板设备与播放、扫码设置看板，以及企业通讯录");
    }

    @Override
    public void loadMenuOrder(List<String> menus) {
        // The inherited order is kept, and the five forms are appended after it in this display
        // order.
        super.loadMenuOrder(menus);
        menus.add("FrmAdvertContent");
        menus.add("FrmAdvertDevice");
        menus.add("FrmAdvertPlay");
        menus.add("FrmKanbanController");
        menus.add("TFrmCorpContacts");
    }
}
