package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The page's side panel; holds the sheets (help, links, exports, totals) made on it.
 */
public class UIToolbar extends UIComponent {

    public UIToolbar(UIComponent owner) {
        super(owner);
    }

    /** The first help sheet, made on first use. */
    public UISheetHelp getSheetHelp() {
        for (UIComponent item : this.getComponents()) {
            if (item instanceof UISheetHelp help)
                return help;
        }
        return new UISheetHelp(this);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"toolbar\">");
        for (UIComponent item : this.getComponents())
            item.output(html);
        html.println("</div>");
    }
}
