package site.diteng.common.my.forms.ui.page;

import cn.cerc.mis.core.IForm;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * A selection page (a dialog opened from another page), laid out as a standard page.
 */
public class JspPageDialog extends UICustomPage {

    public JspPageDialog(IForm form) {
        super(form);
        addCssFile("css/dialog.css");
    }
}
