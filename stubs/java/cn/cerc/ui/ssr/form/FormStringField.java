package cn.cerc.ui.ssr.form;

import cn.cerc.ui.ssr.core.SsrField;

/** A field of a search or edit form. */
public class FormStringField extends SsrField<FormStringField> {

    public FormStringField(Kind kind, String title, String field) {
        super(kind, title, field);
    }

    public FormStringField(String title, String field) {
        this(Kind.STRING, title, field);
    }
}
