package cn.cerc.mis.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;

/**
 * Finds the plugin beans of a type that serve the handle's corp; with none installed every look-up is empty.
 */
public class PluginFactory {

    public static <T> List<T> getPlugins(IHandle handle, Class<T> clazz) {
        List<T> items = new ArrayList<>();
        ApplicationContext context = SpringBean.context();
        if (context == null || handle == null)
            return items;
        for (String name : context.getBeanNamesForType(clazz)) {
            T bean = context.getBean(name, clazz);
            boolean enabled = bean instanceof Plugin plugin ? plugin.isEnabled(handle)
                    : matchCorp(bean.getClass(), handle);
            if (enabled) {
                if (bean instanceof IHandle owner)
                    owner.setSession(handle.getSession());
                items.add(bean);
            }
        }
        return items;
    }

    public static <T> Optional<T> getPlugin(IHandle handle, Class<T> clazz) {
        List<T> items = getPlugins(handle, clazz);
        return items.isEmpty() ? Optional.empty() : Optional.of(items.get(0));
    }

    /** The first plugin bean of the type, looked up for a record key rather than a corp. */
    public static <T> Optional<T> getPlugin(String key, Class<T> clazz) {
        ApplicationContext context = SpringBean.context();
        if (context == null)
            return Optional.empty();
        return context.getBeansOfType(clazz).values().stream().findFirst();
    }

    /** The plugin of a service bean: looked up for the service's own handle when it has one. */
    public static <T> Optional<T> getPlugin(Object owner, Class<T> clazz) {
        if (owner instanceof IHandle handle)
            return getPlugin(handle, clazz);
        return getPlugin(owner == null ? null : owner.getClass().getSimpleName(), clazz);
    }

    /** The plugins of a service bean: looked up for the service's own handle when it has one. */
    public static <T> List<T> getPlugins(Object owner, Class<T> clazz) {
        if (owner instanceof IHandle handle)
            return getPlugins(handle, clazz);
        List<T> items = new ArrayList<>();
        ApplicationContext context = SpringBean.context();
        if (context != null)
            items.addAll(context.getBeansOfType(clazz).values());
        return items;
    }

    public static boolean enabled(IHandle handle, Class<?> clazz) {
        return getPlugin(handle, clazz).isPresent();
    }

    static boolean matchCorp(Class<?> clazz, IHandle handle) {
        String corpNo = handle.getCorpNo();
        return corpNo != null && !corpNo.isEmpty() && clazz.getSimpleName().endsWith("_" + corpNo);
    }

}
