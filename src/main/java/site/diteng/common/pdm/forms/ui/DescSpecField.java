package site.diteng.common.pdm.forms.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;

/**
 * A product: its description and specification (fields Desc_ and Spec_ unless set); without them,
 * the value of field, else the product code.
 */
public class DescSpecField extends StringField {
    private String descField = "Desc_";
    private String specField = "Spec_";
    private final String codeField;

    /** field: the product code. */
    public DescSpecField(UIComponent owner, String name, String field) {
        this(owner, name, field, field);
    }

    /** field: a text of the product shown without description; codeField: the product code. */
    public DescSpecField(UIComponent owner, String name, String field, String codeField) {
        super(owner, name, field, 8);
        this.codeField = codeField;
        setReadonly(true);
    }

    public DescSpecField setDescField(String descField) {
        this.descField = descField;
        return this;
    }

    public DescSpecField setSpecField(String specField) {
        this.specField = specField;
        return this;
    }

    @Override
    protected String getCellText(DataRow record) {
        String desc = record.getString(descField);
        String spec = record.getString(specField);
        if (!Utils.isEmpty(desc))
            return Utils.isEmpty(spec) ? desc : desc + " " + spec;
        String text = record.getString(getField());
        return Utils.isEmpty(text) ? record.getString(codeField) : text;
    }
}
