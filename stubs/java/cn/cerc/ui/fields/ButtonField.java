package cn.cerc.ui.fields;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A form button: caption {@code name}, posting {@code data} under the parameter {@code field} (its id when
 * it has no field) when it is a submit button (the default type).
 */
public class ButtonField extends AbstractField {
    private String data;
    private String type = "submit";

    public ButtonField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public ButtonField(UIComponent owner, String name, String field, String data) {
        super(owner, name, field);
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public ButtonField setData(String data) {
        this.data = data;
        return this;
    }

    public String getType() {
        return type;
    }

    public ButtonField setType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible() || isHidden())
            return;
        html.print("<button");
        writeProperty(html, "type", type);
        if (super.getId() != null || getField() != null)
            writeProperty(html, "id", getId());
        if (getId() != null)
            writeProperty(html, "name", getField() != null ? getField() : getId());
        if (data != null)
            writeProperty(html, "value", data);
        if (getOnclick() != null)
            writeProperty(html, "onclick", getOnclick());
        if (getCssClass() != null)
            writeProperty(html, "class", getCssClass());
        if (getCssStyle() != null)
            writeProperty(html, "style", getCssStyle());
        html.print(">" + htmlEncode(getName() == null ? "" : getName()) + "</button>");
    }
}
