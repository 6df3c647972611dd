package cn.cerc.ui.fields;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A choice among key/text items, edited as a {@code <select>}. */
public class OptionField extends AbstractField {
    private final Map<String, String> items = new LinkedHashMap<>();

    public OptionField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public OptionField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public OptionField put(String key, String text) {
        items.put(key, text);
        return this;
    }

    public OptionField copyValues(Map<String, String> values) {
        items.putAll(values);
        return this;
    }

    /** One item per constant: its ordinal as the key, its name as the text. */
    public OptionField copyValues(Enum<?>[] values) {
        for (Enum<?> item : values)
            items.put(String.valueOf(item.ordinal()), item.name());
        return this;
    }

    public Map<String, String> getItems() {
        return items;
    }

    @Override
    protected String getCellText(DataRow record) {
        String key = super.getCellText(record);
        return items.getOrDefault(key, key);
    }

    @Override
    protected void outputEditor(HtmlWriter html, String current) {
        html.print("<select");
        writeProperty(html, "id", getId());
        writeProperty(html, "name", getField());
        if (getOnclick() != null)
            writeProperty(html, "onclick", getOnclick());
        if (isReadonly())
            html.print(" disabled");
        html.print(">");
        for (Map.Entry<String, String> item : items.entrySet()) {
            html.print("<option");
            writeProperty(html, "value", item.getKey());
            if (item.getKey().equals(current))
                html.print(" selected");
            html.print(">" + htmlEncode(item.getValue()) + "</option>");
        }
        html.print("</select>");
        if (isReadonly()) {
            // a disabled select posts nothing
            html.print("<input type=\"hidden\"");
            writeProperty(html, "name", getField());
            writeProperty(html, "value", current);
            html.print(">");
        }
    }
}
