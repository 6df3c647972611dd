/*
 * Holds one grid column as GridColumnsManager reads it back for a user and page: a fixed field,
 * title and width, plus three switches for showing, exporting and printing.
 */
package site.diteng.common.pdm.forms;

/**
 * A column of a grid as a user set it up: shown or not, exported, printed.
 */
public class ColumnDefine {
    /**
     * GridColumnsManager.save compares this field name with the posted lists.
     */
    private final String field;
    private final String title;
    private final int width;
    /**
     * The three switches start true; readDefines overwrites all of them from the stored row.
     */
    private boolean visible = true;
    private boolean exportField = true;
    private boolean printField = true;

    public ColumnDefine(String field, String title, int width) {
        this.field = field;
        this.title = title;
        this.width = width;
    }

    public String getField() {
        return field;
    }

    public String getTitle() {
        return title;
    }

    public int getWidth() {
        return width;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isExportField() {
        return exportField;
    }

    public void setExportField(boolean exportField) {
        this.exportField = exportField;
    }

    public boolean isPrintField() {
        return printField;
    }

    public void setPrintField(boolean printField) {
        this.printField = printField;
    }
}
