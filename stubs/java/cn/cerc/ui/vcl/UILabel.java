package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UILabel extends UIComponent {
    private String text;

    public UILabel() {
        this(null);
    }

    public UILabel(UIComponent owner) {
        super(owner);
        setRootLabel("label");
    }

    public String getText() {
        return text;
    }

    public UILabel setText(String text) {
        this.text = text;
        return this;
    }

    public UILabel setFor(String id) {
        setCssProperty("for", id);
        return this;
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        if (text != null)
            html.print(text);
        super.outputChildren(html);
    }
}
