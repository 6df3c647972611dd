package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.CodeNameField;
import site.diteng.common.my.forms.ui.config.DialogConfig;

/**
 * A supplier: the code in field, the name shown from nameField; picked with the supplier dialog.
 */
public class SupField extends CodeNameField {

    public SupField(UIComponent owner, String name, String field, String nameField) {
        super(owner, name, field, 6);
        setNameField(nameField);
        setReadonly(true);
        setDialog(DialogConfig.showSupDialog());
    }
}
