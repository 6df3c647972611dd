package cn.cerc.mis.client;

/**
 * A service call that failed, raised by the {@code ...ElseThrow} methods of {@link ServiceSign}.
 */
public class ServiceExecuteException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceExecuteException(String message) {
        super(message);
    }

}
