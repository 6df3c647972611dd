/*
 * Builds a module's landing page: the readme in the help sheet and in the body, then links to the
 * module's forms, grouped by menu group. loadMenus asks the Spring context for every @Webform bean
 * and keeps those of this class's module, excluding other ModuleForms. It puts the entries from
 * loadMenuOrder first and the rest after them in name order, then turns each into a {url, caption}
 * pair that output writes as one list per group. The module is the class's own @Webform module, or
 * its simple name when the class has no @Webform.
 */
package site.diteng.common.my.forms.ui;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Description;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Webform;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;

/**
 * The page of a module: its readme and its forms (the form beans of the same {@code @Webform} module,
 * and those named by loadMenuOrder), by menu group, in the menu order.
 */
public abstract class ModuleForm extends CustomForm {

    /** What the module is for. */
    public abstract String getModuleReadme();

    /** Adds the menus (form ids, or "form.function") in the order they are listed. */
    public void loadMenuOrder(List<String> menus) {
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(getName());
        new UISheetHelp(page.getToolBar()).addLine(getModuleReadme());
        Map<MenuGroupEnum, List<String[]>> groups = loadMenus();
        // The groups are computed now, but the HTML is written only when the page renders.
        page.appendContent(html -> output(html, groups));
        return page;
    }

    /** The menus by group: each {url, caption}. */
    private Map<MenuGroupEnum, List<String[]>> loadMenus() {
        ApplicationContext context = SpringBean.context();
        Webform self = getClass().getAnnotation(Webform.class);
        String module = self != null ? self.module() : getClass().getSimpleName();
        List<String> order = new ArrayList<>();
        loadMenuOrder(order);

        // position drops repeated entries while keeping each one's first place; e.g. [A, B, A]
        // becomes A→0, B→1.
        Map<String, Integer> position = new LinkedHashMap<>();
        for (String menu : order)
            position.putIfAbsent(menu, position.size());
        List<String> menus = new ArrayList<>(position.keySet());
        List<String> others = new ArrayList<>();
        for (String beanName : context.getBeanNamesForAnnotation(Webform.class)) {
            Class<?> clazz = context.getType(beanName);
            Webform webform = clazz != null ? clazz.getAnnotation(Webform.class) : null;
            // Skips beans without @Webform, beans of another module, and module pages, so a module
            // page never lists itself or another module page.
            if (webform == null || !module.equals(webform.module()) || ModuleForm.class.isAssignableFrom(clazz))
                continue;
            // Forms already named in the listed order are not added a second time.
            if (!position.containsKey(beanName))
                others.add(beanName);
        }
        // Unlisted forms follow the listed ones, sorted by bean name.
        others.sort(Comparator.naturalOrder());
        menus.addAll(others);

        // A TreeMap sorts the groups by MenuGroupEnum declaration order, not by first appearance.
        Map<MenuGroupEnum, List<String[]>> groups = new TreeMap<>();
        for (String menu : menus) {
            // A "form.function" entry is looked up by the part before its first dot. Entries whose
            // bean is missing or lacks @Webform are dropped. E.g. "FrmA.report" uses bean FrmA
            // with the caption "FrmA's name - report's caption".
            String beanName = menu.contains(".") ? menu.substring(0, menu.indexOf('.')) : menu;
            if (!context.containsBean(beanName))
                continue;
            Class<?> clazz = context.getType(beanName);
            Webform webform = clazz != null ? clazz.getAnnotation(Webform.class) : null;
            if (webform == null)
                continue;
            String caption = webform.name();
            if (menu.contains(".")) {
                String function = menu.substring(menu.indexOf('.') + 1);
                caption = caption + " - " + functionCaption(clazz, function);
            }
            // The menu string itself becomes the link's href.
            groups.computeIfAbsent(webform.group(), key -> new ArrayList<>()).add(new String[] { menu, caption });
        }
        return groups;
    }

    private static String functionCaption(Class<?> clazz, String function) {
        try {
            // getMethod finds only a public method with no parameters. If there is none, or it
            // lacks @Description, the function name is the caption.
            Method method = clazz.getMethod(function);
            Description description = method.getAnnotation(Description.class);
            return description != null ? description.value() : function;
        } catch (NoSuchMethodException e) {
            return function;
        }
    }

    private void output(HtmlWriter html, Map<MenuGroupEnum, List<String[]>> groups) {
        html.println("<div class=\"module\">");
        if (!Utils.isEmpty(getModuleReadme()))
            html.println("<div class=\"module-readme\">%s</div>", getModuleReadme());
        if (groups.isEmpty())
            html.println("<div class=\"no-data\">%s</div>", Lang.as("此模组暂无菜单"));
        for (var group : groups.entrySet()) {
            html.println("<div class=\"module-group\">");
            // The group caption is the enum constant's declared name.
            html.println("<div class=\"module-group-caption\">%s</div>", group.getKey().name());
            html.println("<ul>");
            for (String[] menu : group.getValue())
                html.println("<li><a href=\"%s\">%s</a></li>", menu[0], menu[1]);
            html.println("</ul>");
            html.println("</div>");
        }
        html.println("</div>");
    }
}
