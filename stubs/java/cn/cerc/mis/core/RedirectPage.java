package cn.cerc.mis.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the browser to another url (relative urls resolve next to the current form), with the values put
 * added as query parameters.
 */
public class RedirectPage implements IPage {
    private final IForm form;
    private String url;
    private final Map<String, String> params = new LinkedHashMap<>();

    public RedirectPage(IForm form) {
        this.form = form;
    }

    public RedirectPage(IForm form, String url) {
        this.form = form;
        this.url = url;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public String getUrl() {
        return url;
    }

    public RedirectPage setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public RedirectPage put(String key, Object value) {
        params.put(key, value == null ? "" : value.toString());
        return this;
    }

    @Override
    public String execute() throws Exception {
        StringBuilder location = new StringBuilder(url == null || url.isEmpty() ? form.getId() : url);
        char sep = location.indexOf("?") >= 0 ? '&' : '?';
        for (Map.Entry<String, String> item : params.entrySet()) {
            location.append(sep)
                    .append(URLEncoder.encode(item.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(item.getValue(), StandardCharsets.UTF_8));
            sep = '&';
        }
        form.getResponse().sendRedirect(location.toString());
        return null;
    }

}
