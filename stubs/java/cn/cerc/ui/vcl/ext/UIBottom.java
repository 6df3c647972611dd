package cn.cerc.ui.vcl.ext;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A button of a page's footer: a link with a caption. */
public class UIBottom extends UIComponent {
    private String caption;
    private String url;
    private String target;

    public UIBottom() {
        this(null);
    }

    public UIBottom(UIComponent owner) {
        super(owner);
        setRootLabel("a");
        setCssClass("button");
    }

    public String getCaption() {
        return caption;
    }

    public UIBottom setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public UIBottom setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getTarget() {
        return target;
    }

    public UIBottom setTarget(String target) {
        this.target = target;
        return this;
    }

    @Override
    public UIBottom setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public UIBottom setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    protected void outputAttributes(HtmlWriter html) {
        writeProperty(html, "href", url == null ? "javascript:void(0)" : url);
        if (target != null)
            writeProperty(html, "target", target);
        super.outputAttributes(html);
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        if (caption != null)
            html.print(htmlEncode(caption));
        super.outputChildren(html);
    }
}
