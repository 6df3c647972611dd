package site.diteng.common.my.forms.ui.config;

import java.io.IOException;
import java.util.Map;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.BaseFont;

/**
 * Fonts for the PDF reports.
 */
public class FontConfig {
    private static final String CHINESE = "STSong-Light";

    static {
        // The reports make this font with the encoding Identity-H (a font file's glyph numbers), which for a
        // font of itext-asian would take each character for a glyph number and garble the text. So that font
        // is made in the encoding of itext-asian for Unicode text (UniGB-UCS2-H) and kept in iText's font
        // cache under the name and encoding the reports ask for.
        try {
            var cache = BaseFont.class.getDeclaredField("fontCache");
            cache.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, BaseFont> fonts = (Map<String, BaseFont>) cache.get(null);
            fonts.put(CHINESE + "\n" + BaseFont.IDENTITY_H + "\n" + BaseFont.NOT_EMBEDDED,
                    BaseFont.createFont(CHINESE, "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED));
        } catch (ReflectiveOperationException | DocumentException | IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** A Chinese font of itext-asian (CJK, horizontal), for BaseFont.createFont with Identity-H. */
    public static String Alibaba_PuHuiTi() {
        return CHINESE;
    }
}
