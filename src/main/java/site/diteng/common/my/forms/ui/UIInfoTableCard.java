/*
 * Renders a card holding an optional image and a table with one row per added line. The setters
 * return the card so calls can be chained. openCopy adds a second cell to each row, holding a link
 * that passes the line's cell to the client function copyText.
 */
package site.diteng.common.my.forms.ui;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

/**
 * A card with an image beside lines of text; with openCopy, each line can be copied with a click.
 */
public class UIInfoTableCard extends UIComponent {
    private final List<String> lines = new ArrayList<>();
    private String image;
    private boolean copy;

    public UIInfoTableCard(UIComponent owner) {
        super(owner);
    }

    public UIInfoTableCard setImage(String image) {
        this.image = image;
        return this;
    }

    public UIInfoTableCard addLine(String line) {
        lines.add(line);
        return this;
    }

    public UIInfoTableCard openCopy() {
        this.copy = true;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"info-card\">");
        // The image block is left out until setImage is called with a non-null value.
        if (image != null)
            html.println("<div class=\"info-card-image\"><img src=\"%s\"></div>", image);
        html.println("<table class=\"info-card-lines\">");
        for (String line : lines) {
            // Lines go into the cell as given, so they may carry markup. print is used with no
            // newline so that the copy cell follows the text cell directly and
            // this.parentNode.previousSibling reaches the text cell.
            html.print("<tr><td>%s</td>", line);
            if (copy)
                html.print("<td><a href=\"javascript:void(0)\" onclick=\"copyText(this.parentNode.previousSibling)\">%s</a></td>",
                        Lang.as("复制"));
            html.println("</tr>");
        }
        html.println("</table>");
        html.println("</div>");
    }
}
