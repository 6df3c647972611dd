package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

/**
 * Sheet of export links (Excel and the like).
 */
public class UISheetExportUrl extends UISheetUrl {

    public UISheetExportUrl(UIComponent owner) {
        super(owner, "sheet-export", Lang.as("数据导出"));
    }
}
