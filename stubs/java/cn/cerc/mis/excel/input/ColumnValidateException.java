package cn.cerc.mis.excel.input;

/**
 * A cell of an imported sheet that does not fit its column; row and column count from 0 (the caption row is
 * row 0).
 */
public class ColumnValidateException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final int col;

    public ColumnValidateException(String message, int row, int col) {
        super(message);
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

}
