/*
 * A button element whose name, value, type and onclick are stored through setCssProperty, with its
 * text written HTML-encoded as the content.
 */
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A submit button of a form: posts name=value.
 */
public class UISubmitButton extends UIComponent {
    private String text;

    public UISubmitButton(UIComponent owner) {
        super(owner);
        setRootLabel("button");
    }

    public UISubmitButton setText(String text) {
        this.text = text;
        return this;
    }

    public UISubmitButton setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    public UISubmitButton setValue(String value) {
        setCssProperty("value", value);
        return this;
    }

    /**
     * No type is set by default; an HTML button inside a form then submits that form.
     */
    public UISubmitButton setType(String type) {
        setCssProperty("type", type);
        return this;
    }

    public UISubmitButton setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        // Encoding makes characters such as < in a caption show as text instead of becoming
        // markup.
        html.print(htmlEncode(text));
    }
}
