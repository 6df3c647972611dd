package cn.cerc.ui.fields;

import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A code with its name: the code posts under the field, the name under the name field (shown, filled by
 * the picker dialog).
 */
public class CodeNameField extends StringField {
    private String nameField;

    public CodeNameField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public CodeNameField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    /** The name field; when none was set, the field's code followed by "_name". */
    public String getNameField() {
        return nameField != null ? nameField : getField() + "_name";
    }

    public CodeNameField setNameField(String nameField) {
        this.nameField = nameField;
        return this;
    }

    @Override
    protected String getCellText(DataRow record) {
        String code = super.getCellText(record);
        if (nameField == null || !record.exists(nameField))
            return code;
        String text = record.getString(nameField);
        return text.isEmpty() ? code : text;
    }

    @Override
    protected void outputEditor(HtmlWriter html, String current) {
        if (nameField == null) {
            super.outputEditor(html, current);
            return;
        }
        html.print("<input type=\"hidden\"");
        writeProperty(html, "id", getId());
        writeProperty(html, "name", getField());
        writeProperty(html, "value", current);
        html.print(">");
        html.print("<input type=\"text\"");
        writeProperty(html, "id", nameField);
        writeProperty(html, "name", nameField);
        writeProperty(html, "value", getString(nameField));
        if (getPlaceholder() != null)
            writeProperty(html, "placeholder", getPlaceholder());
        if (isReadonly() || getDialog() != null)
            html.print(" readonly");
        if (isRequired())
            html.print(" required");
        html.print(">");
    }

    @Override
    public void updateField(DataRow record, Function<String, String> params) {
        super.updateField(record, params);
        if (nameField != null && params.apply(nameField) != null)
            record.setValue(nameField, params.apply(nameField));
    }
}
