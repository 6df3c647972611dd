package cn.cerc.mis.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;

/**
 * Finds the plugin beans of a type that serve the owner's corp (the owner being a handle; any other owner has
 * no corp, so no plugin serves it); with none installed every look-up is empty.
 */
public class PluginFactory {

    public static <T> List<T> getPlugins(Object owner, Class<T> clazz) {
        List<T> items = new ArrayList<>();
        ApplicationContext context = SpringBean.context();
        if (context == null || !(owner instanceof IHandle handle))
            return items;
        for (String name : context.getBeanNamesForType(clazz)) {
            T bean = context.getBean(name, clazz);
            boolean enabled = bean instanceof Plugin plugin ? plugin.isEnabled(handle)
                    : matchCorp(bean.getClass(), handle);
            if (enabled) {
                if (bean instanceof IHandle target)
                    target.setSession(handle.getSession());
                items.add(bean);
            }
        }
        return items;
    }

    public static <T> Optional<T> getPlugin(Object owner, Class<T> clazz) {
        List<T> items = getPlugins(owner, clazz);
        return items.isEmpty() ? Optional.empty() : Optional.of(items.get(0));
    }

    public static boolean enabled(Object owner, Class<?> clazz) {
        return getPlugin(owner, clazz).isPresent();
    }

    static boolean matchCorp(Class<?> clazz, IHandle handle) {
        String corpNo = handle.getCorpNo();
        return corpNo != null && !corpNo.isEmpty() && clazz.getSimpleName().endsWith("_" + corpNo);
    }

}
