package cn.cerc.ui.ssr.grid;

import cn.cerc.db.core.Lang;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.core.SsrBlock.Kind;

/** Makes the columns of a VuiGrid. */
public class SsrGridStyleDefault {

    public GridStringField getString(String title, String field, int width) {
        return new GridStringField(Kind.STRING, title, field, width);
    }

    /** align: a name of {@link AlginEnum}. */
    public GridStringField getString(String title, String field, int width, String align) {
        GridStringField result = getString(title, field, width);
        if (align != null && !align.isEmpty())
            result.align(AlginEnum.valueOf(align));
        return result;
    }

    public GridStringField getNumber(String title, String field, int width) {
        return new GridStringField(Kind.NUMBER, title, field, width);
    }

    public GridStringField getDouble(String title, String field) {
        return new GridStringField(Kind.NUMBER, title, field, 4).formatStyle("#,##0.00##");
    }

    public GridStringField getIt() {
        return new GridStringField(Kind.IT, Lang.as("序"), "", 2).align(AlginEnum.center);
    }

    public GridStringField getDate(String title, String field) {
        return new GridStringField(Kind.DATE, title, field, 5).align(AlginEnum.center);
    }

    public GridStringField getDatetime(String title, String field) {
        return new GridStringField(Kind.DATETIME, title, field, 8).align(AlginEnum.center);
    }

    /** An operation column; its link comes from the callback "url". */
    public GridStringField getOpera(int width) {
        return new GridStringField(Kind.OPERA, Lang.as("操作"), "", width).align(AlginEnum.center);
    }

    public GridStringField getBoolean(String title, String field, int width) {
        return new GridStringField(Kind.BOOLEAN, title, field, width).align(AlginEnum.center);
    }

    /** A number shown as the name of the constant at that position. */
    public GridStringField getOption(String title, String field, int width, Enum<?>[] values) {
        return new GridStringField(Kind.NUMBER, title, field, width).toList(values).align(AlginEnum.center);
    }
}
