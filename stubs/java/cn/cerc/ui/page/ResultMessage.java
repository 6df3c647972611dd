package cn.cerc.ui.page;

/** The outcome of an action sent back as JSON: result flag, message and optional data. */
public class ResultMessage {
    private boolean result;
    private String message;
    private Object data;

    public boolean isResult() {
        return result;
    }

    public ResultMessage setResult(boolean result) {
        this.result = result;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ResultMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public Object getData() {
        return data;
    }

    public ResultMessage setData(Object data) {
        this.data = data;
        return this;
    }
}
