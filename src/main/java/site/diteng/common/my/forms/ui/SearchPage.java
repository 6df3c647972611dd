package site.diteng.common.my.forms.ui;

import java.io.IOException;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.core.UIComponent;

/**
 * The search box of a form (its searchBox action): a bare page holding what is made on it, opened in
 * a layer of the form's page.
 */
public class SearchPage extends UIComponent implements IPage {
    private final IForm form;

    public SearchPage(IForm form) {
        super(null);
        this.form = form;
        setOrigin(form);
    }

    @Override
    public IForm getForm() {
        return form;
    }

    @Override
    public IPage put(String key, Object value) {
        return this;
    }

    @Override
    public String execute() throws IOException {
        HtmlWriter html = new HtmlWriter();
        html.println("<div class=\"search-box\">");
        outputChildren(html);
        html.println("</div>");
        form.getResponse().setContentType("text/html;charset=UTF-8");
        form.getResponse().getWriter().print(html.toString());
        return null;
    }
}
