package cn.cerc.mis.core;

import cn.cerc.db.core.ISession;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A plain form: holds what the form host sets and runs methods through {@link #callDefault(String)}.
 */
public abstract class AbstractForm implements IForm {
    private ISession session;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private AppClient client;
    private String id;
    private String name;

    public abstract IPage execute() throws Exception;

    @Override
    public String _call(String funcCode) throws Exception {
        return callDefault(funcCode);
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    @Override
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public HttpServletResponse getResponse() {
        return response;
    }

    @Override
    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public AppClient getClient() {
        return client;
    }

    @Override
    public void setClient(AppClient client) {
        this.client = client;
    }

    @Override
    public String getId() {
        return id != null ? id : getClass().getSimpleName();
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public boolean isPhone() {
        return client != null && client.isPhone();
    }

}
