package cn.cerc.ui.fields;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A number shown as the text of the item at that position; edited as radio buttons. */
public class RadioField extends AbstractField {
    private final List<String> items = new ArrayList<>();

    public RadioField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public RadioField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public RadioField add(String... items) {
        for (String item : items)
            this.items.add(item);
        return this;
    }

    public RadioField add(Enum<?>[] items) {
        for (Enum<?> item : items)
            this.items.add(item.name());
        return this;
    }

    public List<String> getItems() {
        return items;
    }

    @Override
    protected String getCellText(DataRow record) {
        String key = super.getCellText(record);
        try {
            int index = (int) Double.parseDouble(key);
            if (index >= 0 && index < items.size())
                return items.get(index);
        } catch (NumberFormatException e) {
            // not a position: shown as it is
        }
        return key;
    }

    @Override
    protected void outputEditor(HtmlWriter html, String current) {
        for (int i = 0; i < items.size(); i++) {
            html.print("<label><input type=\"radio\"");
            writeProperty(html, "name", getField());
            writeProperty(html, "value", String.valueOf(i));
            if (String.valueOf(i).equals(current))
                html.print(" checked");
            if (isReadonly())
                html.print(" disabled");
            html.print(">" + htmlEncode(items.get(i)) + "</label>");
        }
    }
}
