package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

import cn.cerc.ui.ssr.core.SsrBlock.Kind;

/** Makes the slots of card blocks. */
public class SsrBlockStyleDefault {

    public BlockStringField getString(String title, String field) {
        return new BlockStringField(Kind.STRING, title, field);
    }

    public BlockStringField getRowString(String title, String field) {
        return new BlockStringField(Kind.STRING, title, field).row(true);
    }

    public BlockStringField getNumber(String title, String field) {
        return new BlockStringField(Kind.NUMBER, title, field);
    }

    public BlockStringField getRowNumber(String title, String field) {
        return new BlockStringField(Kind.NUMBER, title, field).row(true);
    }

    public BlockStringField getBoolean(String title, String field) {
        return new BlockStringField(Kind.BOOLEAN, title, field);
    }

    public BlockStringField getRowBoolean(String title, String field) {
        return new BlockStringField(Kind.BOOLEAN, title, field).row(true);
    }

    public BlockStringField getIt() {
        return new BlockStringField(Kind.IT, "", "");
    }

    /** An operation link to the URL given for each row. */
    public BlockStringField getOpera(Supplier<String> url) {
        return new BlockStringField(Kind.OPERA, "", "").url(url);
    }

    /** A checkbox named name, its value given for each row, with the row number. */
    public BlockStringField getCheckboxIt(String name, Supplier<String> value) {
        return new BlockStringField(Kind.CHECKBOX_IT, "", "").option("checkBoxName", name).html(value);
    }

    /** A checkbox named name with the value of the field, with the row number. */
    public BlockStringField getCheckboxIt(String name, String field) {
        return new BlockStringField(Kind.CHECKBOX_IT, "", field).option("checkBoxName", name);
    }
}
