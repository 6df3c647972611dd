package site.diteng.common.my.forms.ui.config;

/**
 * Fonts for the PDF reports.
 */
public class FontConfig {

    /** A Chinese font of itext-asian (CJK, horizontal). */
    public static String Alibaba_PuHuiTi() {
        return "STSong-Light";
    }
}
