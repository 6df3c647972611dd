package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UILi extends UIComponent {
    private String text;

    public UILi() {
        this(null);
    }

    public UILi(UIComponent owner) {
        super(owner);
        setRootLabel("li");
    }

    public String getText() {
        return text;
    }

    public UILi setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public UILi setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        if (text != null)
            html.print(text);
        super.outputChildren(html);
    }
}
