package site.diteng.common.crm.forms.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.CodeNameField;
import site.diteng.common.my.forms.ui.config.DialogConfig;

/**
 * A member card: the card number in field, the member's name shown from nameField; picked with the
 * member dialog.
 */
public class VipField extends CodeNameField {

    public VipField(UIComponent owner, String name, String field, String nameField) {
        super(owner, name, field, 4);
        setNameField(nameField);
        setDialog(DialogConfig.showVipCardDialog());
    }
}
