package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

/** The row number column. */
public class ItField extends AbstractField {

    public ItField(UIComponent owner) {
        super(owner, Lang.as("序"), "_it_", 2);
        setAlign("center");
    }

    @Override
    protected String getCellText(DataRow record) {
        if (record.dataSet() != null)
            return String.valueOf(record.dataSet().recNo());
        return "";
    }
}
