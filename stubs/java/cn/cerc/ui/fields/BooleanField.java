package cn.cerc.ui.fields;

import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

/** A flag shown as one of two texts; edited as a checkbox posting "true" when ticked (pages that copy a form into JSON read it as a boolean). */
public class BooleanField extends AbstractField {
    private String trueText = Lang.as("是");
    private String falseText = Lang.as("否");

    public BooleanField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public BooleanField setBooleanText(String trueText, String falseText) {
        this.trueText = trueText;
        this.falseText = falseText;
        return this;
    }

    @Override
    protected String getCellText(DataRow record) {
        if (getField() == null || !record.exists(getField()))
            return super.getCellText(record);
        return record.getBoolean(getField()) ? trueText : falseText;
    }

    @Override
    protected void outputEditor(HtmlWriter html, String current) {
        html.print("<input type=\"checkbox\" value=\"true\"");
        writeProperty(html, "id", getId());
        writeProperty(html, "name", getField());
        if (getBoolean())
            html.print(" checked");
        if (isReadonly())
            html.print(" disabled");
        if (getOnclick() != null)
            writeProperty(html, "onclick", getOnclick());
        html.print(">");
    }

    /** An editable grid cell is the checkbox too (a grid's save reads it as a boolean), not a text box of "true"/"false". */
    @Override
    public void outputCell(DataRow record, HtmlWriter html) {
        if (isReadonly() || getField() == null || getField().isEmpty() || getBuildText() != null) {
            super.outputCell(record, html);
            return;
        }
        html.print("<input type=\"checkbox\" value=\"true\"");
        writeProperty(html, "name", getField());
        if (record.getBoolean(getField()))
            html.print(" checked");
        if (getEditor().getOnUpdate() != null)
            writeProperty(html, "onchange", getEditor().getOnUpdate());
        html.print(">");
    }

    /** An unticked box posts nothing: the record then gets an empty value (no value, read as false). */
    @Override
    public void updateField(DataRow record, Function<String, String> params) {
        if (getField() == null || isReadonly())
            return;
        String posted = params.apply(getField());
        boolean checked = posted != null && !posted.isEmpty() && !"0".equals(posted) && !"false".equals(posted);
        record.setValue(getField(), checked ? (Object) true : "");
    }
}
