/*
 * Wraps a phone screen's children in a div and writes an optional footer after them.
 */
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.parts.UIFooter;

/**
 * A phone screen: its content, then its own footer of buttons.
 */
public class UIPhone extends UIComponent {
    private UIFooter footer;

    public UIPhone(UIComponent owner) {
        super(owner);
        setCssClass("phone-screen");
    }

    public UIFooter getFooter() {
        // The footer is created on first use with no owner, so outputChildren never writes it;
        // output adds it after the children, and only when getFooter has been called.
        if (footer == null)
            footer = new UIFooter(null);
        return footer;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"phone-screen\">");
        outputChildren(html);
        if (footer != null)
            footer.output(html);
        html.println("</div>");
    }
}
