package cn.cerc.ui.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;

/**
 * Parent of every visual component: keeps its owner and children, a root tag with its attributes, and
 * renders itself as plain HTML.
 */
public class UIComponent {
    private UIComponent owner;
    private final List<UIComponent> components = new ArrayList<>();
    private String rootLabel;
    private String id;
    private String cssClass;
    private String cssStyle;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private boolean visible = true;
    private boolean clientRender;
    private Object origin;

    public UIComponent() {
        this(null);
    }

    public UIComponent(UIComponent owner) {
        setOwner(owner);
    }

    public UIComponent getOwner() {
        return owner;
    }

    public UIComponent setOwner(UIComponent owner) {
        if (this.owner == owner)
            return this;
        if (this.owner != null)
            this.owner.components.remove(this);
        this.owner = owner;
        if (owner != null)
            owner.addComponent(this);
        return this;
    }

    /** Adds the child (moving it from its previous owner). */
    public UIComponent addComponent(UIComponent child) {
        if (child == null || components.contains(child))
            return this;
        if (child.owner != null && child.owner != this)
            child.owner.components.remove(child);
        child.owner = this;
        components.add(child);
        return this;
    }

    public void removeComponent(UIComponent child) {
        if (components.remove(child))
            child.owner = null;
    }

    public List<UIComponent> getComponents() {
        return components;
    }

    public int getComponentCount() {
        return components.size();
    }

    public String getRootLabel() {
        return rootLabel;
    }

    public UIComponent setRootLabel(String rootLabel) {
        this.rootLabel = rootLabel;
        return this;
    }

    public String getId() {
        return id;
    }

    public UIComponent setId(String id) {
        this.id = id;
        return this;
    }

    public String getCssClass() {
        return cssClass;
    }

    public UIComponent setCssClass(String cssClass) {
        this.cssClass = cssClass;
        return this;
    }

    public String getCssStyle() {
        return cssStyle;
    }

    public UIComponent setCssStyle(String cssStyle) {
        this.cssStyle = cssStyle;
        return this;
    }

    /** An attribute of the root tag; a null value removes it, a Boolean true writes the bare name. */
    public UIComponent setCssProperty(String key, Object value) {
        if (value == null)
            properties.remove(key);
        else
            properties.put(key, value);
        return this;
    }

    public Object getCssProperty(String key) {
        return properties.get(key);
    }

    public boolean isVisible() {
        return visible;
    }

    public UIComponent setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isClientRender() {
        return clientRender;
    }

    public UIComponent setClientRender(boolean clientRender) {
        this.clientRender = clientRender;
        return this;
    }

    /** The object the component tree is drawn for (a page sets its form here); looked up through the owners. */
    public Object getOrigin() {
        if (origin != null)
            return origin;
        return owner != null ? owner.getOrigin() : null;
    }

    public UIComponent setOrigin(Object origin) {
        this.origin = origin;
        return this;
    }

    public void output(HtmlWriter html) {
        if (!visible)
            return;
        beginOutput(html);
        outputChildren(html);
        endOutput(html);
    }

    public void beginOutput(HtmlWriter html) {
        if (rootLabel == null)
            return;
        html.print("<" + rootLabel);
        outputAttributes(html);
        html.print(">");
    }

    public void endOutput(HtmlWriter html) {
        if (rootLabel != null)
            html.print("</" + rootLabel + ">");
    }

    public void outputChildren(HtmlWriter html) {
        for (UIComponent child : new ArrayList<>(components))
            child.output(html);
    }

    protected void outputAttributes(HtmlWriter html) {
        if (id != null)
            writeProperty(html, "id", id);
        if (cssClass != null)
            writeProperty(html, "class", cssClass);
        if (cssStyle != null)
            writeProperty(html, "style", cssStyle);
        for (Map.Entry<String, Object> item : properties.entrySet()) {
            Object value = item.getValue();
            if (value instanceof Boolean flag) {
                if (flag)
                    html.print(" " + item.getKey());
            } else
                writeProperty(html, item.getKey(), String.valueOf(value));
        }
    }

    public static void writeProperty(HtmlWriter html, String key, String value) {
        html.print(" " + key + "=\"" + htmlEncode(value) + "\"");
    }

    /** Escapes text for use inside HTML text or a quoted attribute. */
    public static String htmlEncode(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '&' -> sb.append("&amp;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        HtmlWriter html = new HtmlWriter();
        output(html);
        return html.toString();
    }
}
