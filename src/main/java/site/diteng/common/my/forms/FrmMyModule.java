package site.diteng.common.my.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import site.diteng.common.my.forms.ui.ModuleForm;

/**
 * The module page "my": the user's own work (sign-offs, camera, album, analyses) and the forms of the
 * other modules filed under it.
 */
@Webform(module = "my", name = "我的工作台", group = MenuGroupEnum.管理模组)
@Component("my")
@Permission("users")
@Scope("prototype")
public class FrmMyModule extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return Lang.as("个人日常工作：签核待办、费用相机与相册、常用分析");
    }
}
