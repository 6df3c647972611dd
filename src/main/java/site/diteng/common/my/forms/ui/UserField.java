package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.CodeNameField;
import site.diteng.common.my.forms.ui.config.DialogConfig;

/**
 * A user: the code in field, the name shown from nameField; picked with the user dialog.
 */
public class UserField extends CodeNameField {

    public UserField(UIComponent owner, String name, String field, String nameField) {
        super(owner, name, field, 4);
        setNameField(nameField);
        setDialog(DialogConfig.showUserDialog());
    }
}
