package cn.cerc.ui.grid.lines;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

/** The first line of each record, whose fields are the grid's columns (with a header). */
public class MasterGridLine extends AbstractGridLine {

    public MasterGridLine(DataGrid grid) {
        super(grid);
    }

    public void outputHead(HtmlWriter html) {
        int total = 0;
        for (AbstractField field : getFields())
            total += field.isHidden() ? 0 : width(field);
        html.print("<tr>");
        for (AbstractField field : getFields()) {
            if (field.isHidden())
                continue;
            html.print("<th");
            if (total > 0)
                writeProperty(html, "style", "width:" + (width(field) * 100 / total) + "%");
            // a title is the page's own markup (TFrmProfitDay breaks its titles with <br>)
            html.print(">" + (field.getShortName() == null ? "" : field.getShortName()) + "</th>");
        }
        html.print("</tr>");
    }

    /** A field without a width counts as 4. */
    private static int width(AbstractField field) {
        return field.getWidth() > 0 ? field.getWidth() : 4;
    }

    @Override
    public void outputLine(HtmlWriter html, int lineIndex) {
        html.print("<tr");
        writeProperty(html, "id", "tr" + dataSet().recNo() + "_" + lineIndex);
        String key = getGrid().getPrimaryKey();
        if (key != null)
            writeProperty(html, "data-rowid", dataSet().getString(key));
        html.print(">");
        outputCells(html);
        html.print("</tr>");
    }
}
