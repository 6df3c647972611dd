package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

/**
 * A grid column headed by a caption, for a group of values shown together.
 */
public class ColumnGroup extends StringField {

    public ColumnGroup(UIComponent owner, String name, int width) {
        super(owner, name, "", width);
        setReadonly(true);
    }
}
