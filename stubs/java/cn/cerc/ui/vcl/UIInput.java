package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIInput extends UIComponent {
    private String name;
    private String value;
    private String inputType = "text";
    private boolean checked;

    public UIInput() {
        this(null);
    }

    public UIInput(UIComponent owner) {
        super(owner);
        setRootLabel("input");
    }

    public String getName() {
        return name;
    }

    public UIInput setName(String name) {
        this.name = name;
        return this;
    }

    public String getValue() {
        return value;
    }

    public UIInput setValue(String value) {
        this.value = value;
        return this;
    }

    public String getInputType() {
        return inputType;
    }

    public UIInput setInputType(String inputType) {
        this.inputType = inputType;
        return this;
    }

    public boolean isChecked() {
        return checked;
    }

    public UIInput setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public UIInput setHidden(boolean hidden) {
        if (hidden)
            this.inputType = "hidden";
        return this;
    }

    @Override
    public UIInput setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    protected void outputAttributes(HtmlWriter html) {
        writeProperty(html, "type", inputType);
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
