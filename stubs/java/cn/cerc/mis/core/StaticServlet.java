package cn.cerc.mis.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Serves the files of classpath static/ (and of META-INF/resources/, where the webjars keep theirs); the
 * root path goes to the sign-in page.
 */
public class StaticServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
        if (path.isEmpty() || "/".equals(path)) {
            resp.sendRedirect(req.getContextPath() + "/forms/Login");
            return;
        }
        if (!serve(path.substring(1), req, resp))
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * Writes the classpath file of the path (relative to static/) to the response; false if there is none.
     */
    public static boolean serve(String path, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (path.isEmpty() || path.contains("..") || path.contains("\\") || path.endsWith("/"))
            return false;
        ClassLoader loader = StaticServlet.class.getClassLoader();
        InputStream in = loader.getResourceAsStream("static/" + path);
        if (in == null)
            in = loader.getResourceAsStream("META-INF/resources/" + path);
        if (in == null)
            return false;
        try (InputStream input = in) {
            String type = req.getServletContext().getMimeType(path);
            if (type == null)
                type = "application/octet-stream";
            else if (type.startsWith("text/") || type.endsWith("javascript") || type.endsWith("json"))
                type = type + ";charset=UTF-8";
            resp.setContentType(type);
            OutputStream out = resp.getOutputStream();
            input.transferTo(out);
        }
        return true;
    }

}
