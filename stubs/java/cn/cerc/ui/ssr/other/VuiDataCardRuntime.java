package cn.cerc.ui.ssr.other;

import org.springframework.context.annotation.Description;
import org.springframework.core.annotation.AnnotationUtils;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.core.UIComponent;

/**
 * A data card: the card service ({@code SvrCardX.execute}) run for the user of the form, shown on this page
 * as a box (class card, data-code the card's code) holding its title and its answer as a table; a card the
 * user may not open shows the refusal.
 */
public class VuiDataCardRuntime {
    private final IForm form;
    private final IPage page;
    private String pageCode;
    private final UIComponent canvas = new UIComponent() {
        @Override
        public void output(HtmlWriter html) {
            if (pageCode == null || pageCode.isEmpty())
                return;
            String code = pageCode.split("\\.")[0];
            var context = SpringBean.context();
            Class<?> type = context.containsBean(code) ? context.getType(code) : null;
            Description title = type == null ? null : AnnotationUtils.findAnnotation(type, Description.class);
            html.print("<div class=\"card\"");
            writeProperty(html, "data-code", code);
            html.print("><div class=\"cardTitle\">%s</div>", htmlEncode(title != null ? title.value() : code));
            DataSet dataOut;
            if (type != null && !SecurityPolice.check(form, AnnotationUtils.findAnnotation(type, Permission.class)))
                dataOut = new DataSet().setMessage(Lang.as("您没有执行此功能的权限"));
            else
                dataOut = new ServiceSign(pageCode).callLocal(form, new DataSet()).dataOut();
            if (dataOut.state() <= 0)
                html.print("<p>%s</p>", htmlEncode(dataOut.message()));
            else {
                html.print("<table class=\"dbgrid\"><tr>");
                for (String field : dataOut.fields().names())
                    html.print("<th>%s</th>", htmlEncode(field));
                html.print("</tr>");
                for (var row : dataOut.records()) {
                    html.print("<tr>");
                    for (String field : dataOut.fields().names())
                        html.print("<td>%s</td>", htmlEncode(row.getString(field)));
                    html.print("</tr>");
                }
                html.print("</table>");
            }
            html.print("</div>");
        }
    };

    public VuiDataCardRuntime(IForm form, IPage page) {
        this.form = form;
        this.page = page;
    }

    public IForm getForm() {
        return form;
    }

    public IPage getPage() {
        return page;
    }

    public String getPageCode() {
        return pageCode;
    }

    public VuiDataCardRuntime setPageCode(String pageCode) {
        this.pageCode = pageCode;
        return this;
    }

    public UIComponent getCanvas() {
        return canvas;
    }
}
