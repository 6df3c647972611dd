package cn.cerc.ui.fields;

/**
 * The picker dialog of a field: the client-side function to open, its extra arguments, and the ids of
 * the inputs it fills.
 */
public class DialogField {
    private final String dialogFunc;
    private final String[] params;
    private String inputId;
    private boolean open = true;

    public DialogField(String dialogFunc, String... params) {
        this.dialogFunc = dialogFunc;
        this.params = params == null ? new String[0] : params;
    }

    public String getDialogFunc() {
        return dialogFunc;
    }

    public String[] getParams() {
        return params;
    }

    public String getInputId() {
        return inputId;
    }

    public DialogField setInputId(String inputId) {
        this.inputId = inputId;
        return this;
    }

    public boolean isOpen() {
        return open;
    }

    /** Keeps the dialog from being offered. */
    public DialogField close() {
        this.open = false;
        return this;
    }

    /** The client call that opens the dialog for the input whose id is given. */
    public String getUrl(String fieldId) {
        StringBuilder sb = new StringBuilder("javascript:");
        sb.append(dialogFunc).append("('").append(inputId != null ? inputId : fieldId).append("'");
        for (String param : params)
            sb.append(",'").append(param == null ? "" : param.replace("'", "\\'")).append("'");
        sb.append(")");
        return sb.toString();
    }
}
