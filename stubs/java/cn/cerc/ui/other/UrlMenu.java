package cn.cerc.ui.other;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A menu link (name and url). */
public class UrlMenu extends UIComponent {
    private String name;
    private String url;

    public UrlMenu(UIComponent owner) {
        super(owner);
        setRootLabel("a");
    }

    public String getName() {
        return name;
    }

    public UrlMenu setName(String name) {
        this.name = name;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public UrlMenu setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    protected void outputAttributes(HtmlWriter html) {
        writeProperty(html, "href", url == null ? "" : url);
        super.outputAttributes(html);
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        html.print(htmlEncode(name == null ? "" : name));
        super.outputChildren(html);
    }
}
