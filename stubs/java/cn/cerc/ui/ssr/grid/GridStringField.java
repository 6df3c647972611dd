package cn.cerc.ui.ssr.grid;

import cn.cerc.ui.ssr.core.SsrField;

/** A column of a VuiGrid. */
public class GridStringField extends SsrField<GridStringField> {

    public GridStringField(Kind kind, String title, String field, int width) {
        super(kind, title, field);
        width(width);
    }

    public GridStringField(String title, String field, int width) {
        this(Kind.STRING, title, field, width);
    }
}
