package site.diteng.common.my.forms.ui.style;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;

/**
 * The description and specification of the product of a row (Desc_ and Spec_ unless set); without
 * them, the value of the field, else the product code.
 */
public class DescSpec {
    private String descField = "Desc_";
    private String specField = "Spec_";
    private final String field;
    private final String codeField;

    public DescSpec(String field, String codeField) {
        this.field = field;
        this.codeField = codeField;
    }

    public void setDescField(String descField) {
        this.descField = descField;
    }

    public void setSpecField(String specField) {
        this.specField = specField;
    }

    public String html(DataRow row) {
        String desc = row.getString(descField);
        String spec = row.getString(specField);
        String text;
        if (!Utils.isEmpty(desc))
            text = Utils.isEmpty(spec) ? desc : desc + " " + spec;
        else if (!Utils.isEmpty(row.getString(field)))
            text = row.getString(field);
        else
            text = row.getString(codeField);
        return UIComponent.htmlEncode(text);
    }
}
