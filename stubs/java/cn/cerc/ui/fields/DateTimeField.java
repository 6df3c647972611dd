package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

/** A date with its time (yyyy-MM-dd HH:mm:ss). */
public class DateTimeField extends AbstractField {

    public DateTimeField(UIComponent owner, String name, String field) {
        super(owner, name, field);
        setAlign("center");
    }

    public DateTimeField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setAlign("center");
    }
}
