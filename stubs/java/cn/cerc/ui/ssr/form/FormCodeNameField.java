package cn.cerc.ui.ssr.form;

import cn.cerc.ui.ssr.core.SsrField;

/**
 * A code with its name in a form; {@code field("Code_,Name_")} names both (by default the name goes under
 * the code field plus {@code _name}).
 */
public class FormCodeNameField extends SsrField<FormCodeNameField> {

    public FormCodeNameField(String title, String field) {
        super(Kind.CODE_NAME, title, field.contains(",") ? field : field + "," + field + "_name");
    }

    public String codeField() {
        return field().split(",")[0].trim();
    }

    public String nameField() {
        String[] codes = field().split(",");
        return codes.length > 1 ? codes[1].trim() : "";
    }
}
