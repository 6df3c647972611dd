package cn.cerc.ui.grid.lines;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.grid.DataGrid;

/** A further table row of each record, below the master line. */
public class OtherGridLine extends AbstractGridLine {

    public OtherGridLine(DataGrid grid) {
        super(grid);
    }

    @Override
    public void outputLine(HtmlWriter html, int lineIndex) {
        html.print("<tr");
        writeProperty(html, "id", "tr" + dataSet().recNo() + "_" + lineIndex);
        if (!isVisible())
            html.print(" style=\"display:none\"");
        html.print(">");
        outputCells(html);
        html.print("</tr>");
    }
}
