package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISpan extends UIComponent {
    private String text;
    private String url;

    public UISpan() {
        this(null);
    }

    public UISpan(UIComponent owner) {
        super(owner);
        setRootLabel("span");
    }

    public String getText() {
        return text;
    }

    public UISpan setText(String text) {
        this.text = text;
        return this;
    }

    public UISpan setText(String format, Object... args) {
        this.text = String.format(format, args);
        return this;
    }

    public UISpan setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    public UISpan setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    /** Makes the text a link to this address. */
    public UISpan setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public UISpan setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UISpan setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UISpan setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        if (text != null) {
            if (url != null)
                html.print("<a href=\"" + htmlEncode(url) + "\">" + text + "</a>");
            else
                html.print(text);
        }
        super.outputChildren(html);
    }
}
