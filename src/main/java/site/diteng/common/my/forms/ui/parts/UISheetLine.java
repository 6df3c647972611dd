package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

/**
 * Sheet of items such as totals, each an item made on it.
 */
public class UISheetLine extends UISheet {

    public UISheetLine(UIComponent owner) {
        super(owner, "sheet-line", Lang.as("数据合计"));
    }
}
