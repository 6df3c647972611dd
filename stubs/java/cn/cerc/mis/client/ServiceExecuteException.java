package cn.cerc.mis.client;

import cn.cerc.db.core.DataException;

/**
 * A service call that failed, raised by the {@code ...ElseThrow} methods of {@link ServiceSign}.
 */
public class ServiceExecuteException extends DataException {
    private static final long serialVersionUID = 1L;

    public ServiceExecuteException(String message) {
        super(message);
    }

}
