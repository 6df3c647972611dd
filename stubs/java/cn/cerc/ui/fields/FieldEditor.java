package cn.cerc.ui.fields;

/** Editing options of a field drawn as an input inside a grid. */
public class FieldEditor {
    private String onUpdate;

    public String getOnUpdate() {
        return onUpdate;
    }

    /** The script run when the input's value changes. */
    public FieldEditor setOnUpdate(String onUpdate) {
        this.onUpdate = onUpdate;
        return this;
    }
}
