package site.diteng.common.my.forms.ui.mvc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

/**
 * The help of a page: the lines of the classpath file help/&lt;page&gt;.txt, when there is one, added to
 * the toolbar's help sheet.
 */
public class PageHelp {

    public static UISheetHelp get(UIToolbar toolbar, String pageCode) {
        UISheetHelp help = toolbar.getSheetHelp();
        try (InputStream in = PageHelp.class.getClassLoader().getResourceAsStream("help/" + pageCode + ".txt")) {
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                reader.lines().filter(line -> !line.isBlank()).forEach(help::addLine);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return help;
    }
}
