/*
 * Base for toolbar sheets: output wraps a caption and a body in divs carrying the CSS class given
 * by the subclass. Subclasses override isEmpty and outputBody to add their own content.
 */
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A sheet of the toolbar: a caption over its own body.
 */
public abstract class UISheet extends UIComponent {
    private final String cssClass;
    private String caption;

    public UISheet(UIComponent owner, String cssClass, String caption) {
        super(owner);
        this.cssClass = cssClass;
        this.caption = caption;
    }

    public UISheet setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    /** A sheet with nothing in it is not shown. */
    protected boolean isEmpty() {
        return getComponents().isEmpty();
    }

    @Override
    public void output(HtmlWriter html) {
        // Subclasses widen this test with their own lists, so a sheet is shown only when it has
        // children or content of its own.
        if (isEmpty())
            return;
        html.println("<div class=\"sheet %s\">", cssClass);
        html.println("<div class=\"sheet-caption\">%s</div>", caption);
        html.println("<div class=\"sheet-body\">");
        outputBody(html);
        html.println("</div>");
        html.println("</div>");
    }

    protected void outputBody(HtmlWriter html) {
        // Default body: each child in creation order.
        for (UIComponent item : this.getComponents())
            item.output(html);
    }
}
