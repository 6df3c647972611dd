package site.diteng.common.my.forms.ui.parts;

import cn.cerc.ui.core.UIComponent;

/**
 * A head form without buffer: posted values only.
 */
public class UIFormSearch extends UIFormHorizontal {

    public UIFormSearch(UIComponent owner) {
        super(owner);
    }
}
