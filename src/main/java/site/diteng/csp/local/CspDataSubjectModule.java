/*
 * Builds the module list for data cards. It collects the distinct CardGroup values of all
 * annotated beans in sorted order. For each value it looks for a bean of the same name, and when
 * that bean's class has @Webform it uses the form's name as the title. Otherwise the module code
 * also serves as the name.
 */
package site.diteng.csp.local;

import java.util.TreeSet;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.security.Webform;
import site.diteng.common.my.other.CardGroup;
import site.diteng.csp.api.ApiDataSubjectModule;

/**
 * 数据卡片的模组：各 @CardGroup 的值，名称取同名菜单表单（@Webform）的名称
 */
@Component
public class CspDataSubjectModule implements ApiDataSubjectModule {

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        ApplicationContext context = SpringBean.context();
        // The TreeSet removes duplicates and sorts, so the values B, A, B give the rows A then B.
        TreeSet<String> modules = new TreeSet<>();
        for (String name : context.getBeanNamesForAnnotation(CardGroup.class)) {
            CardGroup group = ClassUtils.getUserClass(context.getType(name)).getAnnotation(CardGroup.class);
            if (group != null)
                modules.add(group.value());
        }
        DataSet dataOut = new DataSet();
        for (String module : modules) {
            String title = module;
            // containsBean guards getType against module values that are not bean names.
            if (context.containsBean(module)) {
                Webform form = ClassUtils.getUserClass(context.getType(module)).getAnnotation(Webform.class);
                if (form != null)
                    title = form.name();
            }
            dataOut.append();
            dataOut.setValue("module_code_", module);
            dataOut.setValue("module_name_", title);
        }
        return dataOut.setOk();
    }

}
