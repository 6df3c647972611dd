package cn.cerc.ui.core;

import cn.cerc.ui.vcl.UIUrl;

/**
 * A link kept as data (site, caption, target, query parameters), as menus and toolbars list them;
 * {@link #getUrl()} gives the address with the parameters URL-encoded, {@link #toString()} the link's HTML.
 */
public class UrlRecord extends UIUrl {
    private String title;

    public UrlRecord() {
        super(null);
    }

    public UrlRecord(String site, String name) {
        this();
        setSite(site);
        setName(name);
    }

    public static Builder builder(String site) {
        return new Builder(site);
    }

    @Override
    public UrlRecord setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UrlRecord setSite(String site) {
        super.setSite(site);
        return this;
    }

    @Override
    public UrlRecord setSite(String format, Object... args) {
        super.setSite(format, args);
        return this;
    }

    @Override
    public UrlRecord setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public UrlRecord setTarget(String target) {
        super.setTarget(target);
        return this;
    }

    @Override
    public UrlRecord putParam(String key, String value) {
        super.putParam(key, value);
        return this;
    }

    public String getTitle() {
        return title;
    }

    public UrlRecord setTitle(String title) {
        this.title = title;
        setCssProperty("title", title);
        return this;
    }

    public String getUrl() {
        return getHref();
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
