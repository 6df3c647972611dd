package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

/** A column without a data field, drawn by its {@link #createText} (else empty). */
public class CustomField extends AbstractField {

    public CustomField(UIComponent owner, String name, int width) {
        super(owner, name, null, width);
    }

    @Override
    protected String getCellText(DataRow record) {
        return "";
    }
}
