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
        // a name given in Spring's own style (first letter lower case) finds the bean of the class's simple name
        if (!context.containsBean(beanName) && !beanName.isEmpty() && Character.isLowerCase(beanName.charAt(0))) {
            String simpleName = Character.toUpperCase(beanName.charAt(0)) + beanName.substring(1);
            if (context.containsBean(simpleName))
                return context.getBean(simpleName, clazz);
        }
        return context.getBean(beanName, clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String beanName) {
        return (T) context.getBean(beanName);
    }
}
