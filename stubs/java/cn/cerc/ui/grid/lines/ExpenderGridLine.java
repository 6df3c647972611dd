package cn.cerc.ui.grid.lines;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

/** A hidden row of each record listing further fields as "name: text", opened by an ExpendField. */
public class ExpenderGridLine extends AbstractGridLine {

    public ExpenderGridLine(DataGrid grid) {
        super(grid);
    }

    @Override
    public void outputLine(HtmlWriter html, int lineIndex) {
        if (getFields().isEmpty())
            return;
        html.print("<tr");
        writeProperty(html, "id", "tr" + dataSet().recNo() + "_expender");
        writeProperty(html, "data-expender", "tr" + dataSet().recNo());
        html.print(" style=\"display:none\"><td");
        writeProperty(html, "colspan", String.valueOf(getGrid().getMasterLine().getFields().size()));
        html.print(">");
        for (AbstractField field : getFields()) {
            if (field.isHidden())
                continue;
            html.print("<span class=\"expender\">" + (field.getName() == null ? "" : field.getName()) + "：");
            field.outputCell(dataSet().current(), html);
            html.print("</span> ");
        }
        html.print("</td></tr>");
    }
}
