/*
 * Groups a form's buttons in a div of class search-buttons; output writes nothing when no button
 * was added, so an empty wrapper never appears on the page.
 */
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The buttons of a form.
 */
public class UIButtons extends UIComponent {

    public UIButtons(UIComponent owner) {
        super(owner);
    }

    public void remove(UIComponent button) {
        removeComponent(button);
    }

    @Override
    public void output(HtmlWriter html) {
        if (getComponents().isEmpty())
            return;
        html.println("<div class=\"search-buttons\">");
        outputChildren(html);
        html.println("</div>");
    }
}
