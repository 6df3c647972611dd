package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class DataQueryException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataQueryException(String message) {
        super(message);
    }

    public DataQueryException(String format, Object... args) {
        super(args.length > 0 ? String.format(format, args) : format);
    }
}
