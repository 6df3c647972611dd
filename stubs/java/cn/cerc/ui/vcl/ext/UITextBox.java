package cn.cerc.ui.vcl.ext;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** An {@code <input>} of any type (text by default). */
public class UITextBox extends UIComponent {
    private String type = "text";
    private String name;
    private String value;

    public UITextBox() {
        this(null);
    }

    public UITextBox(UIComponent owner) {
        super(owner);
        setRootLabel("input");
    }

    public String getType() {
        return type;
    }

    public UITextBox setType(String type) {
        this.type = type;
        return this;
    }

    public String getName() {
        return name;
    }

    public UITextBox setName(String name) {
        this.name = name;
        return this;
    }

    public String getValue() {
        return value;
    }

    public UITextBox setValue(String value) {
        this.value = value;
        return this;
    }

    public UITextBox setPlaceholder(String placeholder) {
        setCssProperty("placeholder", placeholder);
        return this;
    }

    public UITextBox setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    public UITextBox setOninput(String oninput) {
        setCssProperty("oninput", oninput);
        return this;
    }

    @Override
    public UITextBox setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    protected void outputAttributes(HtmlWriter html) {
        writeProperty(html, "type", type);
        // an unnamed box posts under its id
        String postName = name != null ? name : getId();
        if (postName != null)
            writeProperty(html, "name", postName);
        if (value != null)
            writeProperty(html, "value", value);
        super.outputAttributes(html);
    }

    @Override
    public void endOutput(HtmlWriter html) {
        // input has no end tag
    }
}
