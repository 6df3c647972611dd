/*
 * Renders the page header: a nav trail starting with a home link, then each left menu in the order
 * added, then the title, plus the session's user name when known. It implements IHandle by
 * forwarding getSession and setSession to the form, so the header and the form work on one
 * session.
 */
package site.diteng.common.my.forms.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * Page header: the path of menus leading to the page (home first), the page title and the user. It
 * acts for the form's session.
 */
public class UIHeader extends UIComponent implements IHandle {
    private final IForm form;
    private final List<UrlRecord> leftMenus = new ArrayList<>();
    private String pageTitle;

    public UIHeader(IForm form) {
        super(null);
        this.form = form;
    }

    @Override
    public ISession getSession() {
        return form.getSession();
    }

    @Override
    public void setSession(ISession session) {
        form.setSession(session);
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public UIHeader setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
        return this;
    }

    public UIHeader addLeftMenu(String url, String name) {
        leftMenus.add(new UrlRecord(url, name));
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<header class=\"page-header\">");
        html.print("<nav><a href=\"FrmDefault\">%s</a>", Lang.as("首页"));
        // Each entry follows an escaped > separator; urls and names are written as given, without
        // encoding.
        for (UrlRecord menu : leftMenus)
            html.print(" &gt; <a href=\"%s\">%s</a>", menu.getUrl(), menu.getName());
        // Falls back to the form's name when setPageTitle was never called or was given null.
        String title = pageTitle != null ? pageTitle : form.getName();
        html.println(" &gt; <span class=\"page-title\">%s</span></nav>", title);
        // Both checks guard the user span: a missing session or a null user name skips it rather
        // than printing null.
        if (form.getSession() != null && form.getSession().getUserName() != null)
            html.println("<span class=\"page-user\">%s</span>", form.getSession().getUserName());
        html.println("</header>");
    }
}
