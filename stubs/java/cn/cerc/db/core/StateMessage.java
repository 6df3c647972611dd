package cn.cerc.db.core;

/** A result: ok or not, with a message. */
public class StateMessage {
    private final boolean result;
    private final String message;

    public StateMessage(boolean result, String message) {
        this.result = result;
        this.message = message;
    }

    public boolean getResult() {
        return result;
    }

    public boolean isOk() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return (result ? "ok" : "fail") + (message == null ? "" : ": " + message);
    }
}
