package site.diteng.common.my.forms.ui.style;

import java.util.function.Supplier;

import cn.cerc.ui.ssr.block.BlockStringField;

/**
 * Further slots of card blocks, whose content the caller makes for each row.
 */
public class SsrChunkStyleCommon {

    /** A slot showing the html given for each row. */
    public BlockStringField getCustomString(String title, String field, Supplier<String> html) {
        return new BlockStringField(title, field).html(html);
    }

    /** A slot over the whole line (title left, value right) showing the text given for each row. */
    public BlockStringField getCustomRowString(String title, String field, Supplier<String> text) {
        return new BlockStringField(title, field).row(true).html(() -> escape(text.get()));
    }

    private static String escape(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
