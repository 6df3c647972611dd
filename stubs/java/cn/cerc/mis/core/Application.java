package cn.cerc.mis.core;

import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;

/**
 * Bean look-up on the program's Spring context. A bean that is itself a handle gets the caller's session; a
 * form got for a form also gets its request, response and client.
 */
public class Application {

    public static ApplicationContext getContext() {
        return SpringBean.context();
    }

    public static <T> T getBean(Class<T> clazz) {
        return getContext().getBean(clazz);
    }

    public static <T> T getBean(String beanName, Class<T> clazz) {
        return getContext().getBean(beanName, clazz);
    }

    public static <T> T getBean(IHandle handle, Class<T> clazz) {
        T bean = getContext().getBean(clazz);
        prepare(handle, bean);
        return bean;
    }

    private static void prepare(IHandle handle, Object bean) {
        if (bean instanceof IHandle owner && handle != null)
            owner.setSession(handle.getSession());
        if (bean instanceof IForm form && handle instanceof IForm caller) {
            form.setRequest(caller.getRequest());
            form.setResponse(caller.getResponse());
            form.setClient(caller.getClient());
        }
    }

    /** The bean of that name, prepared for the handle as {@link #getBean(IHandle, Class)} does. */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(IHandle handle, String beanName) {
        Object bean = getContext().getBean(beanName);
        prepare(handle, bean);
        return (T) bean;
    }

    public static boolean containsBean(String beanName) {
        ApplicationContext context = getContext();
        return context != null && context.containsBean(beanName);
    }

    public static boolean containsBean(Class<?> clazz) {
        ApplicationContext context = getContext();
        return context != null && context.getBeanNamesForType(clazz).length > 0;
    }

}
