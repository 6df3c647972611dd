package cn.cerc.ui.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A link: site (a form URL such as {@code FrmX.method}, or {@code javascript:...}), caption, target and the
 * query parameters, which {@link #getUrl()} appends URL-encoded.
 */
public class UrlRecord {
    private String id;
    private String site;
    private String name;
    private String target;
    private String title;
    private final Map<String, String> params = new LinkedHashMap<>();

    public UrlRecord() {
    }

    public UrlRecord(String site, String name) {
        this.site = site;
        this.name = name;
    }

    public static Builder builder(String site) {
        return new Builder(site);
    }

    public String getId() {
        return id;
    }

    public UrlRecord setId(String id) {
        this.id = id;
        return this;
    }

    public String getSite() {
        return site;
    }

    public UrlRecord setSite(String site) {
        this.site = site;
        return this;
    }

    public UrlRecord setSite(String format, Object... args) {
        this.site = String.format(format, args);
        return this;
    }

    public String getName() {
        return name;
    }

    public UrlRecord setName(String name) {
        this.name = name;
        return this;
    }

    public String getTarget() {
        return target;
    }

    public UrlRecord setTarget(String target) {
        this.target = target;
        return this;
    }

    public String getTitle() {
        return title;
    }

    /** The hint shown over the link. */
    public UrlRecord setTitle(String title) {
        this.title = title;
        return this;
    }

    public UrlRecord putParam(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getUrl() {
        return buildUrl(site, params);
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

    @Override
    public String toString() {
        return getUrl();
    }

    public static class Builder {
        private final UrlRecord url;

        private Builder(String site) {
            this.url = new UrlRecord().setSite(site);
        }

        public Builder put(String key, Object value) {
            url.putParam(key, value == null ? "" : String.valueOf(value));
            return this;
        }

        public UrlRecord build() {
            return url;
        }
    }
}
