/*
 * Help sheet holding plain text lines, written as paragraphs before any child components; it is
 * hidden only when it has neither lines nor children.
 */
package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

/**
 * Help sheet: lines of text telling what the page does.
 */
public class UISheetHelp extends UISheet {
    private final List<String> lines = new ArrayList<>();

    public UISheetHelp(UIComponent owner) {
        super(owner, "sheet-help", Lang.as("操作提示"));
    }

    public UISheetHelp addLine(String text) {
        lines.add(text);
        return this;
    }

    public UISheetHelp addLine(String format, Object... args) {
        // The format is applied once when added, e.g. addLine("%d items", 3) stores "3 items".
        lines.add(String.format(format, args));
        return this;
    }

    @Override
    protected boolean isEmpty() {
        // Either a line or a child is enough for the sheet to be shown.
        return lines.isEmpty() && super.isEmpty();
    }

    @Override
    protected void outputBody(HtmlWriter html) {
        for (String line : lines)
            html.println("<p>%s</p>", line);
        super.outputBody(html);
    }
}
