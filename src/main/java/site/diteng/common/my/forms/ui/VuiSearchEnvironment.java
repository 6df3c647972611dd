package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IPage;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;

/**
 * The page of a form laid out by the page designer: the form's title and help; its search blocks
 * and result grid come from the saved layout of the form.
 */
public class VuiSearchEnvironment {
    private final CustomForm form;

    public VuiSearchEnvironment(CustomForm form) {
        this.form = form;
    }

    public IPage getPage() {
        UICustomPage page = new UICustomPage(form);
        page.getHeader().setPageTitle(form.getName());
        new UISheetHelp(page.getToolBar()).addLine(Lang.as("此页面的查询条件与显示栏位由页面设计器配置"));
        if (page.getContent().getComponents().isEmpty())
            page.setMessage(Lang.as("此页面尚未配置"));
        return page;
    }
}
