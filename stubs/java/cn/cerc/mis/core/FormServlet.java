package cn.cerc.mis.core;

import java.io.IOException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;

import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

/**
 * The form host, mapped to /forms/*: /forms/&lt;FormId&gt;[.&lt;method&gt;] runs the method (default execute) of
 * the bean named FormId after its {@link Permission} check; other paths under /forms/ are static files.
 */
public class FormServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(FormServlet.class);
    /** The attribute of the HTTP session that holds the signed-in {@link ISession}. */
    public static final String SESSION_KEY = "session";

    private final ApplicationContext context;

    public FormServlet(ApplicationContext context) {
        this.context = context;
    }

    /**
     * Opens a new HTTP session holding the given signed-in session.
     */
    public static void openSession(HttpServletRequest request, ISession session) {
        HttpSession old = request.getSession(false);
        if (old != null)
            old.invalidate();
        request.getSession(true).setAttribute(SESSION_KEY, session);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.setCharacterEncoding("UTF-8");
        String path = req.getPathInfo();
        if (path == null || "/".equals(path)) {
            resp.sendRedirect(req.getContextPath() + "/forms/Login");
            return;
        }
        path = path.substring(1);
        if (path.contains("/")) {
            if (!StaticServlet.serve(path, req, resp))
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        int dot = path.indexOf('.');
        String formId = dot < 0 ? path : path.substring(0, dot);
        String funcCode = dot < 0 ? "execute" : path.substring(dot + 1);

        Class<?> type = context.containsBean(formId) ? context.getType(formId) : null;
        if (type == null || !IForm.class.isAssignableFrom(type)) {
            if (!StaticServlet.serve(path, req, resp))
                writePage(resp, HttpServletResponse.SC_NOT_FOUND, Lang.as("找不到页面"),
                        String.format(Lang.as("页面 %s 不存在"), formId));
            return;
        }

        ISession session = currentSession(req);
        if (!allowed(session, type, funcCode)) {
            String text = SecurityPolice.isSignedIn(session) ? Lang.as("您没有执行此功能的权限")
                    : Lang.as("您尚未登录，请先登录");
            writePage(resp, HttpServletResponse.SC_FORBIDDEN, Lang.as("权限不足"),
                    escape(text) + String.format(" <a href=\"%s\">%s</a>",
                            SecurityPolice.isSignedIn(session) ? "FrmDefault" : "Login",
                            SecurityPolice.isSignedIn(session) ? Lang.as("返回首页") : Lang.as("登录")));
            return;
        }

        // one user's requests run one at a time: they share the session and its database connection
        synchronized (session) {
            try {
                IForm form = (IForm) context.getBean(formId);
                form.setRequest(req);
                form.setResponse(resp);
                form.setSession(session);
                form.setClient(new AppClient(req, resp));
                form.setId(formId);
                String result = form._call(funcCode);
                if (result != null) {
                    if (resp.getContentType() == null)
                        resp.setContentType("text/html;charset=UTF-8");
                    resp.getWriter().print(result);
                }
            } catch (Throwable e) {
                Throwable cause = e;
                while (cause.getCause() != null && (cause.getMessage() == null || cause.getMessage().isEmpty()))
                    cause = cause.getCause();
                log.error("{}.{}: {}", formId, funcCode, cause.getMessage(), e);
                if (!resp.isCommitted()) {
                    resp.reset();
                    String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
                    writePage(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Lang.as("执行出错"),
                            escape(message));
                }
            } finally {
                session.close();
            }
        }
    }

    static ISession currentSession(HttpServletRequest req) {
        HttpSession http = req.getSession(false);
        if (http != null && http.getAttribute(SESSION_KEY) instanceof ISession session)
            return session;
        return new SimpleSession("", "");
    }

    static boolean allowed(ISession session, Class<?> type, String funcCode) {
        Permission permission = AnnotationUtils.findAnnotation(type, Permission.class);
        if (!SecurityPolice.allow(session, permission == null ? new String[] { Permission.USERS } : permission.value()))
            return false;
        try {
            Method method = type.getMethod(funcCode);
            Permission own = method.getAnnotation(Permission.class);
            return own == null || SecurityPolice.allow(session, own.value());
        } catch (NoSuchMethodException e) {
            return true;
        }
    }

    private static void writePage(HttpServletResponse resp, int status, String title, String body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().print(String.format("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>%s</title>"
                + "</head><body><h3>%s</h3><p>%s</p></body></html>", escape(title), escape(title), body));
    }

    public static String escape(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

}
