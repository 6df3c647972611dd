package cn.cerc.ui.grid;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.grid.lines.AbstractGridLine;

/**
 * A line of the phone layout: fields placed with addItem, written as "name: text" items, side by side in
 * a table when {@link #setTable} is on.
 */
public class PhoneLine extends AbstractGridLine {
    private ExpendField expender;

    public PhoneLine(DataGrid grid) {
        super(grid);
    }

    @Override
    public PhoneLine addItem(AbstractField... items) {
        super.addItem(items);
        return this;
    }

    @Override
    public PhoneLine setTable(boolean table) {
        super.setTable(table);
        return this;
    }

    public ExpendField getExpender() {
        return expender;
    }

    /** Hides the line until the row's expand link is clicked. */
    public PhoneLine setExpender(ExpendField expender) {
        this.expender = expender;
        return this;
    }

    /** Placing a field here keeps it a column of its master line too. */
    @Override
    public void addField(AbstractField field) {
        super.addField(field);
    }

    @Override
    public void outputLine(HtmlWriter html, int lineIndex) {
        if (expender != null)
            html.print("<div data-expender=\"tr" + dataSet().recNo() + "\" style=\"display:none\">");
        outputItems(html);
        if (expender != null)
            html.print("</div>");
    }

    private void outputItems(HtmlWriter html) {
        if (isTable()) {
            html.print("<table class=\"phoneLine\"><tr>");
            for (AbstractField field : getFields()) {
                if (field.isHidden())
                    continue;
                html.print("<td>");
                outputItem(html, field);
                html.print("</td>");
            }
            html.print("</tr></table>");
        } else {
            html.print("<div class=\"phoneLine\">");
            for (AbstractField field : getFields()) {
                if (field.isHidden())
                    continue;
                html.print("<span>");
                outputItem(html, field);
                html.print("</span> ");
            }
            html.print("</div>");
        }
    }

    private void outputItem(HtmlWriter html, AbstractField field) {
        String title = field.getShortName();
        if (title != null && !title.isEmpty())
            html.print(title + "：");
        field.outputCell(dataSet().current(), html);
    }
}
