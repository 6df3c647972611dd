package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

/** A column whose link shows or hides the grid's expander line of the row. */
public class ExpendField extends AbstractField {

    public ExpendField(UIComponent owner) {
        this(owner, Lang.as("展开"), "_expend_", 3);
    }

    public ExpendField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public ExpendField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    public void outputCell(DataRow record, HtmlWriter html) {
        if (getBuildText() != null || getBuildUrl() != null) {
            super.outputCell(record, html);
            return;
        }
        int recNo = record.dataSet() != null ? record.dataSet().recNo() : 0;
        html.print("<a href=\"javascript:void(0)\" onclick=\"document.querySelectorAll('[data-expender=tr" + recNo
                + "]').forEach(function(e){e.style.display=e.style.display=='none'?'':'none';});return false;\">");
        html.print(htmlEncode(getName() == null ? "" : getName()));
        html.print("</a>");
    }
}
