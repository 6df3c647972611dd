package cn.cerc.ui.vcl.ext;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A checkbox (or radio, by {@link #setType}) input. */
public class UICheckBox extends UIComponent {
    private String type = "checkbox";
    private String name;
    private String value;
    private boolean checked;

    public UICheckBox() {
        this(null);
    }

    public UICheckBox(UIComponent owner) {
        super(owner);
        setRootLabel("input");
    }

    public UICheckBox setType(String type) {
        this.type = type;
        return this;
    }

    public UICheckBox setName(String name) {
        this.name = name;
        return this;
    }

    public UICheckBox setValue(String value) {
        this.value = value;
        return this;
    }

    public UICheckBox setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public UICheckBox setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    protected void outputAttributes(HtmlWriter html) {
        writeProperty(html, "type", type);
        if (name != null)
            writeProperty(html, "name", name);
        if (value != null)
            writeProperty(html, "value", value);
        if (checked)
            html.print(" checked");
        super.outputAttributes(html);
    }

    @Override
    public void endOutput(HtmlWriter html) {
        // input has no end tag
    }
}
