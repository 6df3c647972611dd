package site.diteng.common.crm.forms.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.CodeNameField;
import site.diteng.common.my.forms.ui.config.DialogConfig;

/**
 * A customer: the code in field, the name shown from nameField; picked with the customer dialog.
 */
public class CusField extends CodeNameField {

    public CusField(UIComponent owner, String name, String field, String nameField) {
        super(owner, name, field, 6);
        setNameField(nameField);
        setReadonly(true);
        setDialog(DialogConfig.showCusDialog());
    }
}
