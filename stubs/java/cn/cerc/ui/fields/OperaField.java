package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

/** An operation column: its value (default "内容") as the text of the link built per row. */
public class OperaField extends AbstractField {

    public OperaField(UIComponent owner) {
        this(owner, Lang.as("操作"), 3);
    }

    public OperaField(UIComponent owner, String name, int width) {
        super(owner, name, "_opera_", width);
        setValue(Lang.as("内容"));
        setAlign("center");
    }

    @Override
    protected String getCellText(DataRow record) {
        return getValue() == null ? "" : getValue();
    }
}
