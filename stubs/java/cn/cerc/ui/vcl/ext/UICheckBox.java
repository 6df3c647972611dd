package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIInput;

/** A checkbox (or radio, by {@link #setType}) input. */
public class UICheckBox extends UIInput {

    public UICheckBox() {
        this(null);
    }

    public UICheckBox(UIComponent owner) {
        super(owner);
        setInputType("checkbox");
    }

    public UICheckBox setType(String type) {
        setInputType(type);
        return this;
    }
}
