package cn.cerc.db.core;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SpringBean implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    public static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationContext context() {
        return context;
    }

    public static <T> T get(Class<T> clazz) {
        return context.getBean(clazz);
    }

    public static <T> T get(String beanName, Class<T> clazz) {
        return context.getBean(nameOf(beanName), clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String beanName) {
        return (T) context.getBean(nameOf(beanName));
    }

    /** Beans are named by their simple class name; a name asked with a lower-case first letter finds it too. */
    private static String nameOf(String beanName) {
        if (beanName == null || beanName.isEmpty() || context.containsBean(beanName))
            return beanName;
        String upper = Character.toUpperCase(beanName.charAt(0)) + beanName.substring(1);
        return context.containsBean(upper) ? upper : beanName;
    }
}
