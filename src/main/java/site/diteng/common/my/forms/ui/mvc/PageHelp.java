package site.diteng.common.my.forms.ui.mvc;

import cn.cerc.db.core.Lang;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * The help of a page: a help sheet linking to the page's manual (help/&lt;page&gt;.html).
 */
public class PageHelp {

    public static UISheetHelp get(UIToolbar toolbar, String pageCode) {
        UISheetHelp help = toolbar.getSheetHelp();
        help.addLine("<a href=\"help/%s.html\" target=\"_blank\">%s</a>", pageCode, Lang.as("查看操作说明"));
        return help;
    }
}
