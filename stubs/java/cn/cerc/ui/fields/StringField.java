package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class StringField extends AbstractField {

    public StringField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public StringField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    public StringField setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        return this;
    }
}
