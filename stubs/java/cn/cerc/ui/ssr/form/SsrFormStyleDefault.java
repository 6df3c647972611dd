package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.Lang;
import cn.cerc.ui.ssr.core.SsrBlock.Kind;

/** Makes the blocks of a VuiForm. */
public class SsrFormStyleDefault {

    public FormStringField getString(String title, String field) {
        return new FormStringField(Kind.STRING, title, field);
    }

    public FormCodeNameField getCodeName(String title, String field, String... dialog) {
        return new FormCodeNameField(title, field).dialog(dialog);
    }

    public FormStringField getSearchTextButton() {
        return new FormStringField(Kind.SEARCH_TEXT, Lang.as("查询条件"), "SearchText_");
    }

    public FormStringField getDateRange(String title, String startField, String endField) {
        return new FormStringField(Kind.DATE_RANGE, title, startField).endField(endField);
    }

    public FormStringField getDate(String title, String field) {
        return new FormStringField(Kind.DATE, title, field);
    }

    public FormStringField getDatetime(String title, String field) {
        return new FormStringField(Kind.DATETIME, title, field).setKind(DatetimeKindEnum.Datetime);
    }

    public FormStringField getNumber(String title, String field) {
        return new FormStringField(Kind.NUMBER, title, field);
    }

    public FormStringField getBoolean(String title, String field) {
        return new FormStringField(Kind.BOOLEAN, title, field);
    }

    public FormStringField getSubmitButton() {
        return new FormStringField(Kind.SUBMIT, "", "");
    }

    public FormStringField getHiddenField(String title, String field) {
        return new FormStringField(Kind.HIDDEN, title, field);
    }
}
