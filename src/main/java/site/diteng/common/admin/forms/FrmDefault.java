/*
 * Builds the home page as one raw HTML string. It shows a greeting with the user's name, code and
 * corp, a message left in the user's buffer, and links to those MODULES form ids that exist as
 * beans in the Spring context. Text from the session or the buffer passes through
 * FormServlet.escape before it enters the page.
 */
package site.diteng.common.admin.forms;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.FormServlet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import site.diteng.common.admin.services.cache.BufferType;

/**
 * The home page: the signed-in user and the module pages that are in the build.
 */
@Component
@Scope("prototype")
@Permission(Permission.USERS)
public class FrmDefault extends AbstractForm {
    /**
     * Candidate form ids in display order. Each one is both the bean name looked up in the context
     * and the href of its link.
     */
    public static final String[] MODULES = { "TAcc", "FrmCashManage", "FrmAPManage", "FrmChargeManage", "Pa",
            "McTradeCost", "McProduceCost", "FrmARManage", "my", "it" };

    @Autowired
    private ApplicationContext context;

    @Override
    public IPage execute() throws Exception {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">");
        html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        html.append(String.format("<title>%s</title></head><body>", Lang.as("首页")));
        html.append(String.format("<h3>%s</h3>", Lang.as("首页")));
        html.append(String.format("<p>%s %s %s (%s) <a href=\"Login.logout\">%s</a></p>", Lang.as("欢迎"),
                FormServlet.escape(getSession().getUserName()), FormServlet.escape(getUserCode()),
                FormServlet.escape(getCorpNo()), Lang.as("退出")));
        // a message a page left for the home page before leading here (e.g. the kanban scan), shown once
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmDefault")) {
            // A null or empty value both mean there is no message, and then nothing is written to
            // the page.
            String msg = buff.getString("msg");
            if (msg != null && !msg.isEmpty()) {
                html.append(String.format("<p class=\"message\">%s</p>", FormServlet.escape(msg)));
                buff.setValue("msg", "");
            }
        }
        html.append("<ul class=\"modules\">");
        int count = 0;
        for (String formId : MODULES) {
            // Form ids without a bean are skipped, so the list holds only modules that are
            // present. With beans for TAcc and my only, two items appear, in that order.
            if (!context.containsBean(formId))
                continue;
            Class<?> type = context.getType(formId);
            // getType may return null when the type cannot be determined. In that case, as with a
            // class lacking @Webform, the link text falls back to the form id.
            Webform webform = type == null ? null : AnnotationUtils.findAnnotation(type, Webform.class);
            String name = webform != null ? webform.name() : formId;
            html.append(String.format("<li><a href=\"%s\">%s</a></li>", formId, FormServlet.escape(name)));
            count++;
        }
        html.append("</ul>");
        // count stays 0 when no module bean exists, and then a notice follows the empty list.
        if (count == 0)
            html.append(String.format("<p>%s</p>", Lang.as("尚无可用的模组")));
        html.append("</body></html>");
        return new Login.TextPage(this, html.toString());
    }

}
