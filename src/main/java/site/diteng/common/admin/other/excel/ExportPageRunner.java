/*
 * Splits the page address into a form id, a method and extra parameters, then fetches the form
 * bean by that id. It gives the form the job's session, a fresh AppClient, and an in-memory
 * request and response built with dynamic proxies, then calls the method by reflection. The
 * result, or the content of a UICustomPage, is searched depth first for a grid. Each failure turns
 * into null, so callers must treat null as nothing to export.
 */
package site.diteng.common.admin.other.excel;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.grid.VuiGrid;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * 在后台重新执行一个表单页面（如 TFrmPaidBM、TFrmCheckAP.supAnalysis?pageno=1），取得页面上的第一个表格（DataGrid 或 VuiGrid）。
 * 请求参数为导出时的参数加上页面地址中的参数；页面写到回应中的内容丢弃。
 */
class ExportPageRunner {
    private static final Logger log = LoggerFactory.getLogger(ExportPageRunner.class);

    private ExportPageRunner() {
    }

    static UIComponent findGrid(IHandle handle, String pageUrl, Map<String, String> params) {
        String path = pageUrl;
        // Copied so the caller's map stays unchanged; parameters in the page address override
        // export parameters of the same name.
        Map<String, String> values = new HashMap<>(params);
        int site = pageUrl.indexOf('?');
        if (site >= 0) {
            path = pageUrl.substring(0, site);
            for (String item : pageUrl.substring(site + 1).split("&")) {
                int eq = item.indexOf('=');
                // Pieces with no '=' or an empty name are skipped. Example:
                // "TFrmCheckAP.supAnalysis?pageno=1" gives the path TFrmCheckAP.supAnalysis and
                // pageno=1.
                if (eq > 0)
                    values.put(URLDecoder.decode(item.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(item.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        // The part before the first dot is the bean id and the rest is the method; without a dot,
        // the method is execute.
        int dot = path.indexOf('.');
        String formId = dot > 0 ? path.substring(0, dot) : path;
        String method = dot > 0 ? path.substring(dot + 1) : "execute";
        var context = SpringBean.context();
        // A missing context, an unknown id or a bean that is not an IForm each yield null without
        // a log entry.
        if (context == null || !context.containsBean(formId) || !(context.getBean(formId) instanceof IForm form))
            return null;
        try {
            // The session comes from the job's handle, so the page reads data as that user and
            // account set.
            form.setSession(handle.getSession());
            form.setId(formId);
            form.setClient(new AppClient());
            form.setRequest(request(values));
            form.setResponse(response());
            // getMethod finds only a public method with no parameters; for any other method, the
            // exception is logged below and null is returned.
            Method call = form.getClass().getMethod(method);
            Object result = call.invoke(form);
            UIComponent root = null;
            // A result of any other type yields null.
            if (result instanceof UICustomPage page)
                root = page.getContent();
            else if (result instanceof UIComponent component)
                root = component;
            return root == null ? null : find(root);
        } catch (Exception e) {
            // Reflection wraps errors thrown by the page in InvocationTargetException, so the
            // page's own error is logged instead.
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null
                    ? e.getCause() : e;
            log.warn("export page {} failed: {}", pageUrl, cause.toString(), cause);
            return null;
        }
    }

    /**
     * Depth first and pre-order: the owner is tested before its children and the first grid found
     * wins, so a page with several grids exports the first in component order.
     */
    private static UIComponent find(UIComponent owner) {
        if (owner instanceof DataGrid || owner instanceof VuiGrid)
            return owner;
        for (UIComponent child : owner.getComponents()) {
            UIComponent grid = find(child);
            if (grid != null)
                return grid;
        }
        return null;
    }

    private static HttpServletRequest request(Map<String, String> params) {
        // Attributes live only for this request; the page may set and read them during the run.
        Map<String, Object> attributes = new HashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(ExportPageRunner.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getParameter":
                        return params.get((String) args[0]);
                    case "getParameterValues":
                        // Each name has at most one value, so getParameterValues returns a
                        // one-element array or null.
                        String value = params.get((String) args[0]);
                        return value == null ? null : new String[] { value };
                    case "getParameterMap":
                        Map<String, String[]> map = new HashMap<>();
                        params.forEach((k, v) -> map.put(k, new String[] { v }));
                        return map;
                    case "getParameterNames":
                        return Collections.enumeration(params.keySet());
                    case "getAttribute":
                        return attributes.get((String) args[0]);
                    case "setAttribute":
                        attributes.put((String) args[0], args[1]);
                        return null;
                    case "removeAttribute":
                        attributes.remove((String) args[0]);
                        return null;
                    case "getAttributeNames":
                        return Collections.enumeration(attributes.keySet());
                    case "getMethod":
                        // The page sees a plain GET with UTF-8 encoding and no headers.
                        return "GET";
                    case "getCharacterEncoding":
                        return "UTF-8";
                    case "getHeaderNames":
                    case "getHeaders":
                        return Collections.emptyEnumeration();
                    case "hashCode":
                        // Object methods are answered here because the proxy also routes them to
                        // the handler; identity is the proxy itself.
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "ExportRequest" + params;
                    default:
                        // Every other call, such as getSession or getCookies, returns a default
                        // value.
                        return defaultValue(method.getReturnType());
                    }
                });
    }

    private static HttpServletResponse response() {
        // Everything the page writes, as text or as bytes, is kept in memory and dropped along
        // with the response.
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ServletOutputStream out = new ServletOutputStream() {
            @Override
            public void write(int b) {
                bytes.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(ExportPageRunner.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getWriter":
                        return writer;
                    case "getOutputStream":
                        return out;
                    case "getCharacterEncoding":
                        return "UTF-8";
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "ExportResponse";
                    default:
                        return defaultValue(method.getReturnType());
                    }
                });
    }

    /**
     * A proxy handler that returns null for a primitive return type makes the call throw
     * NullPointerException, so boolean, int and long get false, 0 and 0L, and other types get
     * null.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class)
            return false;
        if (type == int.class)
            return 0;
        if (type == long.class)
            return 0L;
        return null;
    }

}
