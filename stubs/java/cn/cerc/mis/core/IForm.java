package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import cn.cerc.db.core.IHandle;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A web form run by the form host at /forms/&lt;FormId&gt;[.&lt;method&gt;].
 */
public interface IForm extends IHandle {

    HttpServletRequest getRequest();

    void setRequest(HttpServletRequest request);

    HttpServletResponse getResponse();

    void setResponse(HttpServletResponse response);

    AppClient getClient();

    void setClient(AppClient client);

    String getId();

    void setId(String id);

    String getName();

    void setName(String name);

    String _call(String funcCode) throws Exception;

    /**
     * Runs the public no-arg method named funcCode (default execute): a returned IPage is executed and its
     * text passed on, a returned String is passed on, void or null gives null.
     */
    default String callDefault(String funcCode) throws Exception {
        String name = funcCode == null || funcCode.isEmpty() ? "execute" : funcCode;
        Method method;
        try {
            method = getClass().getMethod(name);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(String.format("%s.%s not found", getClass().getSimpleName(), name));
        }
        Object result;
        try {
            result = method.invoke(this);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception ex)
                throw ex;
            if (cause instanceof Error err)
                throw err;
            throw e;
        }
        if (result instanceof IPage page)
            return page.execute();
        if (result instanceof String text)
            return text;
        return null;
    }

}
