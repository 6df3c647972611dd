package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIA extends UIComponent {
    private String text;

    public UIA() {
        this(null);
    }

    public UIA(UIComponent owner) {
        super(owner);
        setRootLabel("a");
    }

    public String getText() {
        return text;
    }

    public UIA setText(String text) {
        this.text = text;
        return this;
    }

    public UIA setHref(String href) {
        setCssProperty("href", href);
        return this;
    }

    public UIA setTarget(String target) {
        setCssProperty("target", target);
        return this;
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        if (text != null)
            html.print(text);
        super.outputChildren(html);
    }
}
