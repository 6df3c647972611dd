package cn.cerc.ui.fields;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A multi-line text, edited as a {@code <textarea>}, with an optional note under it. */
public class TextAreaField extends AbstractField {
    private UIComponent mark;
    private int rows = 3;

    public TextAreaField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public TextAreaField(UIComponent owner, String name, String field, int rows) {
        super(owner, name, field);
        this.rows = rows;
    }

    public UIComponent getMark() {
        return mark;
    }

    public TextAreaField setMark(UIComponent mark) {
        this.mark = mark;
        return this;
    }

    @Override
    protected void outputEditor(HtmlWriter html, String current) {
        html.print("<textarea");
        writeProperty(html, "id", getId());
        writeProperty(html, "name", getField());
        writeProperty(html, "rows", String.valueOf(rows));
        if (getPlaceholder() != null)
            writeProperty(html, "placeholder", getPlaceholder());
        if (getOninput() != null)
            writeProperty(html, "oninput", getOninput());
        if (isReadonly())
            html.print(" readonly");
        if (isRequired())
            html.print(" required");
        html.print(">" + htmlEncode(current) + "</textarea>");
        if (mark != null) {
            html.print("<div class=\"mark\">");
            mark.output(html);
            html.print("</div>");
        }
    }
}
