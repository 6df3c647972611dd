package cn.cerc.mis.core;

import java.io.IOException;
import java.util.Set;

import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.security.SecurityPolice;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The framework stand-in's service route for page scripts, mapped to /services/*: POST
 * /services/&lt;Bean&gt;.&lt;method&gt; with the form parameter dataIn (DataSet JSON) runs that service under the
 * signed-in session of the HTTP session, after the same {@code Permission} check as {@link FormServlet},
 * and answers its dataOut as JSON. The head's {@link #PROGRAM_FLAGS} are not taken from the client.
 */
public class ServiceServlet extends HttpServlet {
    /**
     * Head flags meant for the program's own calls, never taken from a client: isAsync marks a call the program
     * makes itself after its own checks, which the service then skips; tag_ lets a cancel skip its check that the
     * document is not yet posted to the books.
     */
    public static final Set<String> PROGRAM_FLAGS = Set.of("isAsync", "tag_");

    private final ApplicationContext context;

    public ServiceServlet(ApplicationContext context) {
        this.context = context;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.setCharacterEncoding("UTF-8");
        String id = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        int dot = id.indexOf('.');
        String beanName = dot > 0 ? id.substring(0, dot) : "";
        Class<?> type = context.containsBean(beanName) ? context.getType(beanName) : null;
        if (type == null || !IService.class.isAssignableFrom(type)) {
            answer(resp, HttpServletResponse.SC_NOT_FOUND,
                    new DataSet().setMessage(String.format(Lang.as("找不到服务：%s"), id)));
            return;
        }
        ISession session = FormServlet.currentSession(req);
        if (!FormServlet.allowed(session, type, id.substring(dot + 1))) {
            String text = SecurityPolice.isSignedIn(session) ? Lang.as("您没有执行此功能的权限")
                    : Lang.as("您尚未登录，请先登录");
            answer(resp, HttpServletResponse.SC_FORBIDDEN, new DataSet().setMessage(text));
            return;
        }
        DataSet dataIn = new DataSet().setJson(req.getParameter("dataIn"));
        PROGRAM_FLAGS.forEach(dataIn.head()::remove);
        // one user's requests run one at a time: they share the session and its database connection
        synchronized (session) {
            try {
                DataSet dataOut = new ServiceSign(id).callLocal(new Handle(session), dataIn).dataOut();
                answer(resp, HttpServletResponse.SC_OK, dataOut);
            } finally {
                session.close();
            }
        }
    }

    private static void answer(HttpServletResponse resp, int status, DataSet dataOut) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().print(dataOut.json());
    }
}
