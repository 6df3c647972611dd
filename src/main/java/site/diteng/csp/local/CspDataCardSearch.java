/*
 * Lists each Spring bean annotated with @CardGroup as a data card. The code is the bean name, the
 * name is the @Description value or else the bean name, and the module is the CardGroup value.
 * Rows follow the order in which the context returns bean names.
 */
package site.diteng.csp.local;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import site.diteng.common.my.other.CardGroup;
import site.diteng.csp.api.ApiDataCardSearch;

/**
 * 数据卡片：程序中有 @CardGroup 的服务，模组为其 CardGroup 的值
 */
@Component
public class CspDataCardSearch implements ApiDataCardSearch {

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        DataSet dataOut = new DataSet();
        ApplicationContext context = SpringBean.context();
        for (String name : context.getBeanNamesForAnnotation(CardGroup.class)) {
            // getUserClass unwraps a CGLIB proxy subclass so that annotations on the real class
            // are found. A bean whose class still lacks the annotation is skipped.
            Class<?> clazz = ClassUtils.getUserClass(context.getType(name));
            CardGroup group = clazz.getAnnotation(CardGroup.class);
            if (group == null)
                continue;
            Description desc = clazz.getAnnotation(Description.class);
            dataOut.append();
            dataOut.setValue("code_", name);
            dataOut.setValue("name_", desc != null ? desc.value() : name);
            dataOut.setValue("module_", group.value());
        }
        return dataOut.setOk();
    }

}
