/*
 * Describes a Spring bean, found by its bean name, as a menu entry from its class annotations;
 * nothing is cached, so each get asks the application context again. A class with @Webform gives
 * name and module from that annotation. Otherwise a class with @CardGroup takes its module from
 * the group and its name from @Description, or the code when that is absent. Any other bean, or an
 * unknown or empty code, gives an empty Optional.
 */
package site.diteng.common.admin.services.cache;

import java.util.Optional;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.security.Webform;
import site.diteng.common.my.other.CardGroup;

/**
 * 菜单与数据元素（卡片）：代码即 Spring 组件名，模组取自 @Webform 或 @CardGroup
 */
@Component
public class MenuList {

    /**
     * Immutable code, name and module of one entry, as get returns it.
     */
    public static class MenuInfo {
        private final String code;
        private final String name;
        private final String module;

        public MenuInfo(String code, String name, String module) {
            this.code = code;
            this.name = name;
            this.module = module;
        }

        public String getCode_() {
            return code;
        }

        public String getName_() {
            return name;
        }

        public String getModule_() {
            return module;
        }
    }

    /**
     * @return 菜单代码对应的菜单，不是菜单或数据元素时为空
     */
    public Optional<MenuInfo> get(String code) {
        if (Utils.isEmpty(code))
            return Optional.empty();
        ApplicationContext context = SpringBean.context();
        if (context == null || !context.containsBean(code))
            return Optional.empty();
        Class<?> clazz = context.getType(code);
        if (clazz == null)
            return Optional.empty();
        // Spring may hand back a generated subclass of the bean; its class would not show the
        // annotations read below, so the user-declared class is taken.
        clazz = ClassUtils.getUserClass(clazz);
        Description desc = clazz.getAnnotation(Description.class);
        Webform webform = clazz.getAnnotation(Webform.class);
        // @Webform is checked first, so it wins when a class carries both annotations.
        if (webform != null)
            return Optional.of(new MenuInfo(code, webform.name(), webform.module()));
        CardGroup group = clazz.getAnnotation(CardGroup.class);
        if (group != null)
            return Optional.of(new MenuInfo(code, desc != null ? desc.value() : code, group.value()));
        return Optional.empty();
    }

}
