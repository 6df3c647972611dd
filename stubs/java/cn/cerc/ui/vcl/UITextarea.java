package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UITextarea extends UIComponent {
    private String text;

    public UITextarea() {
        this(null);
    }

    public UITextarea(UIComponent owner) {
        super(owner);
        setRootLabel("textarea");
    }

    public String getText() {
        return text;
    }

    public UITextarea setText(String text) {
        this.text = text;
        return this;
    }

    public UITextarea setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    public UITextarea setRows(int rows) {
        setCssProperty("rows", rows);
        return this;
    }

    public UITextarea setAutofocus(boolean autofocus) {
        setCssProperty("autofocus", autofocus);
        return this;
    }

    public UITextarea setOnInput(String oninput) {
        setCssProperty("oninput", oninput);
        return this;
    }

    @Override
    public UITextarea setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        if (text != null)
            html.print(htmlEncode(text));
        super.outputChildren(html);
    }
}
