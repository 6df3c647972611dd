/*
 * Builds an input element of type text whose value, name and inline style are set through chained
 * setters, each returning this so calls can follow one another.
 */
package site.diteng.common.my.forms.ui.other;

import cn.cerc.ui.core.UIComponent;

/**
 * A plain text input.
 */
public class UIInputText extends UIComponent {

    public UIInputText() {
        super(null);
        setRootLabel("input");
        setCssProperty("type", "text");
    }

    public UIInputText setValue(String value) {
        setCssProperty("value", value);
        return this;
    }

    public UIInputText setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    public UIInputText setStyle(String style) {
        setCssStyle(style);
        return this;
    }
}
