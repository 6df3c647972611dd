package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIButton extends UIComponent {
    private String text;

    public UIButton() {
        this(null);
    }

    public UIButton(UIComponent owner) {
        super(owner);
        setRootLabel("button");
        setCssProperty("type", "button");
    }

    public String getText() {
        return text;
    }

    public UIButton setText(String text) {
        this.text = text;
        return this;
    }

    public UIButton setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    public UIButton setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    public UIButton setValue(String value) {
        setCssProperty("value", value);
        return this;
    }

    @Override
    public UIButton setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        if (text != null)
            html.print(text);
        super.outputChildren(html);
    }
}
