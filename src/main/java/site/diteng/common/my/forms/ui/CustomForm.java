package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.ISession;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.Webform;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Base of the product's forms: holds what the host sets (request, response, client, session, id, name)
 * and runs a function through {@link #callDefault(String)}.
 */
public abstract class CustomForm extends AbstractForm implements IForm {
    /**
     * The form the host runs on this thread; a form got as a bean by it (not run by the host) works on
     * its request, response and client.
     */
    private static final ThreadLocal<CustomForm> CURRENT = new ThreadLocal<>();
    private HttpServletRequest request;
    private HttpServletResponse response;
    private AppClient client;
    private ISession session;
    private String id;
    private String name;

    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(getName());
        return page;
    }

    /**
     * Remembers what a link carries and redirects to the form's own page; by default it redirects
     * there at once.
     */
    public IPage redirectPage() {
        return new RedirectPage(this, getClass().getSimpleName());
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return callDefault(funcCode);
    }

    @Override
    public HttpServletRequest getRequest() {
        CustomForm host = CURRENT.get();
        return request != null || host == null ? request : host.request;
    }

    @Override
    public void setRequest(HttpServletRequest request) {
        this.request = request;
        CURRENT.set(this);
    }

    @Override
    public HttpServletResponse getResponse() {
        CustomForm host = CURRENT.get();
        return response != null || host == null ? response : host.response;
    }

    @Override
    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public AppClient getClient() {
        CustomForm host = CURRENT.get();
        return client != null || host == null ? client : host.client;
    }

    @Override
    public void setClient(AppClient client) {
        this.client = client;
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
    public String getId() {
        return id != null ? id : getClass().getSimpleName();
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        if (name == null) {
            Webform webform = getClass().getAnnotation(Webform.class);
            return webform != null ? webform.name() : getClass().getSimpleName();
        }
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public boolean isPhone() {
        return getClient() != null && getClient().isPhone();
    }

    public boolean isSuperUser() {
        return session != null && session.isSuperUser();
    }

    /** The form's Excel export; a form that offers one overrides it. */
    public IPage export() throws Exception {
        throw new UnsupportedOperationException(String.format("%s has no export", getClass().getSimpleName()));
    }
}
