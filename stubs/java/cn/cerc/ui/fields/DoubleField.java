package cn.cerc.ui.fields;

import java.text.DecimalFormat;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A number; shown with the given pattern (default up to four decimals), right-aligned. */
public class DoubleField extends AbstractField {
    private String format = "0.####";

    public DoubleField(UIComponent owner, String name, String field) {
        super(owner, name, field);
        setAlign("right");
    }

    public DoubleField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setAlign("right");
    }

    public String getFormat() {
        return format;
    }

    public DoubleField setFormat(String format) {
        this.format = format;
        return this;
    }

    @Override
    protected String getCellText(DataRow record) {
        if (getField() == null || !record.exists(getField()))
            return super.getCellText(record);
        String text = record.getString(getField());
        if (text == null || text.isEmpty())
            return "";
        try {
            return new DecimalFormat(format).format(Double.parseDouble(text));
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    @Override
    protected void outputEditor(HtmlWriter html, String current) {
        html.print("<input type=\"text\" inputmode=\"decimal\"");
        outputInputAttributes(html, current);
        html.print(">");
    }
}
