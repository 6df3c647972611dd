package cn.cerc.db.queue;

/** A message group could not be set up. */
public class QueueInitException extends Exception {
    private static final long serialVersionUID = 1L;

    public QueueInitException(String message) {
        super(message);
    }

    public QueueInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
