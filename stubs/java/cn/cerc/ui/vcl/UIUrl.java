package cn.cerc.ui.vcl;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/** A link {@code <a href>}: site plus URL-encoded parameters, or a given href. */
public class UIUrl extends UIComponent {
    private String site;
    private String href;
    private String text;
    private final Map<String, String> params = new LinkedHashMap<>();

    public UIUrl() {
        this(null);
    }

    public UIUrl(UIComponent owner) {
        super(owner);
        setRootLabel("a");
    }

    public String getSite() {
        return site;
    }

    public UIUrl setSite(String site) {
        this.site = site;
        this.href = null;
        return this;
    }

    public UIUrl setSite(String format, Object... args) {
        return setSite(String.format(format, args));
    }

    public UIUrl putParam(String key, String value) {
        params.put(key, value == null ? "" : value);
        this.href = null;
        return this;
    }

    public String getHref() {
        if (href != null)
            return href;
        return UrlRecord.buildUrl(site, params);
    }

    public UIUrl setHref(String href) {
        this.href = href;
        return this;
    }

    public String getText() {
        return text;
    }

    public UIUrl setText(String text) {
        this.text = text;
        return this;
    }

    public UIUrl setTarget(String target) {
        setCssProperty("target", target);
        return this;
    }

    public UIUrl setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    public UIUrl setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    @Override
    public UIUrl setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIUrl setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public UIUrl setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    protected void outputAttributes(HtmlWriter html) {
        writeProperty(html, "href", getHref());
        super.outputAttributes(html);
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        if (text != null)
            html.print(text);
        super.outputChildren(html);
    }
}
