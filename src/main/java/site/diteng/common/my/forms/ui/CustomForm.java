package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Base of the product's forms: what the host sets (request, response, client, session, id, name) is held
 * by {@link AbstractForm}, which runs a function through {@link #callDefault(String)}.
 */
public abstract class CustomForm extends AbstractForm implements IForm {
    /**
     * The form the host runs on this thread; a form got as a bean by it (not run by the host) works on
     * its request, response and client.
     */
    private static final ThreadLocal<CustomForm> CURRENT = new ThreadLocal<>();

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
    public HttpServletRequest getRequest() {
        CustomForm host = CURRENT.get();
        return super.getRequest() != null || host == null || host == this ? super.getRequest() : host.getRequest();
    }

    @Override
    public void setRequest(HttpServletRequest request) {
        super.setRequest(request);
        CURRENT.set(this);
    }

    @Override
    public HttpServletResponse getResponse() {
        CustomForm host = CURRENT.get();
        return super.getResponse() != null || host == null || host == this ? super.getResponse() : host.getResponse();
    }

    @Override
    public AppClient getClient() {
        CustomForm host = CURRENT.get();
        return super.getClient() != null || host == null || host == this ? super.getClient() : host.getClient();
    }

    @Override
    public String getName() {
        if (super.getName() == null) {
            Webform webform = getClass().getAnnotation(Webform.class);
            return webform != null ? webform.name() : getClass().getSimpleName();
        }
        return super.getName();
    }

    public boolean isPhone() {
        return getClient() != null && getClient().isPhone();
    }

    public boolean isSuperUser() {
        return getSession() != null && getSession().isSuperUser();
    }

    /** The sign-off record of the document TBNo on the sign-off page; a form with its own record page overrides it. */
    public IPage showFlowRecord() {
        return new RedirectPage(this, UrlRecord.builder("FrmMyWorkFlow.detail").put("tbNo", getRequest().getParameter("TBNo"))
                .build().getUrl());
    }

    /** The form's Excel export; a form that offers one overrides it. */
    public IPage export() throws Exception {
        throw new UnsupportedOperationException(String.format("%s has no export", getClass().getSimpleName()));
    }
}
