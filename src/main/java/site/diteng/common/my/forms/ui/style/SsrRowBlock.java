/*
 * Renders a card slot by handing the whole drawn row to the function given at construction and
 * returning its string as the HTML; the title and field go to the string-field base.
 */
package site.diteng.common.my.forms.ui.style;

import java.util.function.Function;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.ssr.block.BlockStringField;

/**
 * A card slot whose HTML is made from the row drawn.
 */
public class SsrRowBlock extends BlockStringField {
    private final Function<DataRow, String> builder;

    public SsrRowBlock(String title, String field, Function<DataRow, String> builder) {
        super(Kind.STRING, title, field);
        this.builder = builder;
    }

    /**
     * Returns this so the setting can be chained after the constructor.
     */
    public SsrRowBlock hideTitle() {
        hideTitle(true);
        return this;
    }

    public SsrRowBlock row() {
        row(true);
        return this;
    }

    @Override
    public String getHtml(DataRow row, int recNo) {
        return builder.apply(row);
    }
}
