package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UIComponent;

/**
 * A document number with the status of the document before it.
 */
public class TBNoField extends TBNoFieldNew {

    public TBNoField(UIComponent owner, String name, String field, String statusField) {
        super(owner, name, field, statusField);
    }
}
