/*
 * Writes a single div holding a notice text, a localized "no data" default unless setText replaces
 * it.
 */
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

/**
 * A notice that there is nothing to show.
 */
public class UINoData extends UIComponent {
    /**
     * The default is resolved through Lang.as once, when the component is created.
     */
    private String text = Lang.as("暂无数据");

    public UINoData(UIComponent owner) {
        super(owner);
    }

    public UINoData setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"no-data\">%s</div>", text);
    }
}
