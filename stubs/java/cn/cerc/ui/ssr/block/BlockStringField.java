package cn.cerc.ui.ssr.block;

import cn.cerc.ui.ssr.core.SsrField;

/** A slot of a card block (VuiChunk). */
public class BlockStringField extends SsrField<BlockStringField> {
    private boolean row;

    public BlockStringField(Kind kind, String title, String field) {
        super(kind, title, field);
    }

    public BlockStringField(String title, String field) {
        this(Kind.STRING, title, field);
    }

    public boolean isRow() {
        return row;
    }

    /** Spreads the slot over the whole line (title on the left, value on the right). */
    public BlockStringField row(boolean row) {
        this.row = row;
        return this;
    }
}
