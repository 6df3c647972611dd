package cn.cerc.ui.fields;

import cn.cerc.db.core.Datetime;
import cn.cerc.ui.core.UIComponent;

/** A date (yyyy-MM-dd). */
public class DateField extends AbstractField {

    public DateField(UIComponent owner, String name, String field) {
        super(owner, name, field);
        setAlign("center");
    }

    public DateField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setAlign("center");
    }

    /** The value as a date: a date-time value leaves out its time (the input's pattern is a date). */
    @Override
    public String getString() {
        String text = super.getString();
        return text.length() > 10 && text.charAt(10) == ' ' ? text.substring(0, 10) : text;
    }

    public Datetime getDate() {
        String text = getString();
        return text.isEmpty() ? new Datetime() : new Datetime(text);
    }
}
