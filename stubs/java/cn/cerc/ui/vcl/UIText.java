package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Raw HTML text written where it stands (no tag of its own). */
public class UIText extends UIComponent {
    private String text;

    public UIText() {
        this(null);
    }

    public UIText(UIComponent owner) {
        super(owner);
    }

    public String getText() {
        return text;
    }

    public UIText setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        if (text != null)
            html.print(text);
        super.outputChildren(html);
    }
}
