package cn.cerc.ui.vcl;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A link {@code <a href>}: site (a form URL such as {@code FrmX.method}, or {@code javascript:...}) plus
 * URL-encoded parameters, or a given href; its text is the caption (also set by {@link #setName}).
 */
public class UIUrl extends UIComponent {
    private String site;
    private String href;
    private String text;
    private String target;
    private final Map<String, String> params = new LinkedHashMap<>();

    public UIUrl() {
        this(null);
    }

    public UIUrl(UIComponent owner) {
        super(owner);
        setRootLabel("a");
    }

    /** The site with the parameters appended as a query string. */
    public static String buildUrl(String site, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(site == null ? "" : site);
        if (params.isEmpty())
            return sb.toString();
        boolean first = sb.indexOf("?") < 0;
        for (Map.Entry<String, String> item : params.entrySet()) {
            sb.append(first ? "?" : "&");
            first = false;
            sb.append(URLEncoder.encode(item.getKey(), StandardCharsets.UTF_8));
            sb.append("=");
            sb.append(URLEncoder.encode(item.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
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

    public Map<String, String> getParams() {
        return params;
    }

    public String getHref() {
        if (href != null)
            return href;
        return buildUrl(site, params);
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

    public String getName() {
        return text;
    }

    /** The caption of the link. */
    public UIUrl setName(String name) {
        this.text = name;
        return this;
    }

    public String getTarget() {
        return target;
    }

    public UIUrl setTarget(String target) {
        this.target = target;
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
        if (target != null)
            writeProperty(html, "target", target);
        super.outputAttributes(html);
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        if (text != null)
            html.print(text);
        super.outputChildren(html);
    }
}
