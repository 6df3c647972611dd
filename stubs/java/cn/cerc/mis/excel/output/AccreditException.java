package cn.cerc.mis.excel.output;

/**
 * The user may not export this data.
 */
public class AccreditException extends Exception {
    private static final long serialVersionUID = 1L;

    public AccreditException(String message) {
        super(message);
    }

}
