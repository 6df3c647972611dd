package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.MutiPage;

/**
 * Pages of a list that grow as the user scrolls (phones): every row up to the current page is shown,
 * and a link loads the next page.
 */
public class ScrollMutiPage extends MutiPage {

    @Override
    public int getBegin() {
        return 1;
    }

    @Override
    public void output(HtmlWriter html) {
        if (getCurrent() < getCount())
            html.println("<div class=\"pager-scroll\"><a href=\"%s\">%s</a></div>",
                    UIComponent.htmlEncode(getPageUrl(getCurrent() + 1)), Lang.as("加载更多"));
    }
}
