package cn.cerc.ui.vcl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** {@code <form method="post">} with its hidden fields and children. */
public class UIForm extends UIComponent {
    private String action;
    private String method = "post";
    private String enctype;
    private final Map<String, String> hiddens = new LinkedHashMap<>();
    private static final AtomicInteger unnamed = new AtomicInteger();

    public UIForm() {
        this(null);
    }

    public UIForm(UIComponent owner) {
        super(owner);
        setRootLabel("form");
    }

    public String getAction() {
        return action;
    }

    public UIForm setAction(String action) {
        this.action = action;
        return this;
    }

    public String getMethod() {
        return method;
    }

    public UIForm setMethod(String method) {
        this.method = method;
        return this;
    }

    public String getEnctype() {
        return enctype;
    }

    public UIForm setEnctype(String enctype) {
        this.enctype = enctype;
        return this;
    }

    public UIForm addHidden(String name, String value) {
        hiddens.put(name, value == null ? "" : value);
        return this;
    }

    public Map<String, String> getHiddens() {
        return hiddens;
    }

    /** A form given no id gets one when it is first asked for, so that a button can name it (submitForm). */
    @Override
    public String getId() {
        if (super.getId() == null)
            super.setId("uiform" + unnamed.incrementAndGet());
        return super.getId();
    }

    @Override
    public UIForm setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIForm setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIForm setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    protected void outputAttributes(HtmlWriter html) {
        if (action != null)
            writeProperty(html, "action", action);
        if (method != null)
            writeProperty(html, "method", method);
        if (enctype != null)
            writeProperty(html, "enctype", enctype);
        super.outputAttributes(html);
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        for (Map.Entry<String, String> item : hiddens.entrySet())
            html.print("<input type=\"hidden\" name=\"" + htmlEncode(item.getKey()) + "\" id=\""
                    + htmlEncode(item.getKey()) + "\" value=\"" + htmlEncode(item.getValue()) + "\">");
        super.outputChildren(html);
    }
}
