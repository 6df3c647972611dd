package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

/** One line of a grid's record: its fields, one cell each. */
public abstract class AbstractGridLine extends UIComponent {
    private final DataGrid grid;
    private final List<AbstractField> fields = new ArrayList<>();
    private final List<GridCell> cells = new ArrayList<>();
    private boolean table;

    /** Layout of one cell of a line. */
    public static class GridCell {
        private int colSpan = 1;

        public int getColSpan() {
            return colSpan;
        }

        public GridCell setColSpan(int colSpan) {
            this.colSpan = colSpan;
            return this;
        }
    }

    public AbstractGridLine(DataGrid grid) {
        super(null);
        this.grid = grid;
    }

    public DataGrid getGrid() {
        return grid;
    }

    public DataSet dataSet() {
        return grid.dataSet();
    }

    public List<AbstractField> getFields() {
        return fields;
    }

    /** Takes the field as a column of this line. */
    public void addField(AbstractField field) {
        if (fields.contains(field))
            return;
        fields.add(field);
        if (cells.size() < fields.size())
            cells.add(new GridCell());
        if (field.getLine() == null)
            field.setLine(this);
    }

    /** Places fields (already made) on this line. */
    public AbstractGridLine addItem(AbstractField... items) {
        for (AbstractField item : items) {
            if (item != null)
                addField(item);
        }
        return this;
    }

    /** The cell of the index-th field (made ahead when the field is not there yet). */
    public GridCell getCell(int index) {
        while (cells.size() <= index)
            cells.add(new GridCell());
        return cells.get(index);
    }

    public boolean isTable() {
        return table;
    }

    public AbstractGridLine setTable(boolean table) {
        this.table = table;
        return this;
    }

    @Override
    public AbstractGridLine setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    /** Writes this line for the grid's current record. */
    public abstract void outputLine(HtmlWriter html, int lineIndex);

    /** Writes the cells of the line as table cells. */
    protected void outputCells(HtmlWriter html) {
        // each cell names its field (page scripts total a column); a grid with an input on any of its lines
        // also carries the values of the cells without one (read-only or written by createText), so a posted
        // row keeps its key and those values
        boolean editable = grid.getLines().stream().flatMap(line -> line.getFields().stream())
                .anyMatch(item -> !item.isHidden() && !item.isReadonly());
        for (int i = 0; i < fields.size(); i++) {
            AbstractField field = fields.get(i);
            if (field.isHidden())
                continue;
            html.print("<td");
            int colSpan = cells.get(i).getColSpan();
            if (colSpan > 1)
                writeProperty(html, "colspan", String.valueOf(colSpan));
            if (field.getAlign() != null)
                writeProperty(html, "align", field.getAlign());
            if (field.getRole() != null)
                writeProperty(html, "role", field.getRole());
            if (field.getField() != null && !field.getField().isEmpty()) {
                writeProperty(html, "data-field", field.getField());
                if (editable && (field.isReadonly() || field.getBuildText() != null))
                    writeProperty(html, "data-value", dataSet().current().getString(field.getField()));
            }
            html.print(">");
            field.outputCell(dataSet().current(), html);
            html.print("</td>");
        }
    }
}
