/*
 * Draws the page on which a user picks which columns of an owner page's grid are shown, and saves
 * that choice through GridColumnsManager. ownerPage and action must be set before call():
 * ownerPage, without its query string, becomes the page key of the saved settings, and action is
 * where the form posts. When a request has opera=save, call() stores the posted field lists before
 * reading the settings; otherwise it only loads them. An optional CustomerColumn adds more header
 * titles, and cells to each row.
 */
package site.diteng.common.pdm.forms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * The page where a user chooses the columns shown in the grid of another page (the owner page), as
 * kept by GridColumnsManager; call() saves a posted choice and draws the list.
 */
public class CustomGridPage extends UICustomPage {
    private String ownerPage;
    private String action;
    private CustomerColumn cusCol;

    /** More columns of the list: their titles, and what each row (a tr) gets for a column. */
    public static class CustomerColumn {
        private final List<String> titles;
        private final BiConsumer<UIComponent, ColumnDefine> builder;

        public CustomerColumn(List<String> titles, BiConsumer<UIComponent, ColumnDefine> builder) {
            this.titles = titles;
            this.builder = builder;
        }
    }

    public CustomGridPage(IForm form) {
        super(form);
        // Loads the saveCustomGrid script that the Save button calls on the form with id
        // customGrid.
        addScriptFile("js/customGrid.js");
    }

    public void addMenuPath(String url, String caption) {
        getHeader().addLeftMenu(url, caption);
    }

    public void setOwnerPage(String ownerPage) {
        this.ownerPage = ownerPage;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCusCol(CustomerColumn cusCol) {
        this.cusCol = cusCol;
    }

    /**
     * A null value stays null, which tells save to leave that flag untouched; "a,b" gives [a, b],
     * and "" gives [""], which matches no field.
     */
    private static List<String> list(String value) {
        return value == null ? null : new ArrayList<>(Arrays.asList(value.split(",")));
    }

    public void call() {
        getHeader().setPageTitle(Lang.as("自定义显示栏位"));
        // Settings are kept per page without parameters, so "FrmX?id=1" and "FrmX" share one
        // setup.
        String page = ownerPage.contains("?") ? ownerPage.substring(0, ownerPage.indexOf('?')) : ownerPage;
        GridColumnsManager manager = new GridColumnsManager(getForm());
        var request = getForm().getRequest();
        if ("save".equals(request.getParameter("opera"))) {
            // An empty visibleFields becomes "" rather than null, because save calls
            // visible.contains with no null check; every column is then hidden.
            manager.save(page, list(Utils.isEmpty(request.getParameter("visibleFields")) ? "" : request.getParameter("visibleFields")),
                    list(request.getParameter("exportFields")), list(request.getParameter("printFields")));
            setMessage(Lang.as("保存成功"));
        } else {
            manager.load(page);
        }
        List<ColumnDefine> defines = manager.getDefines();
        // The lambda captures the defines that were just read, so rows drawn after a save show the
        // new state.
        appendContent(html -> output(html, defines));
        // An empty list means no row is stored yet for this user and page, which happens only
        // after loadFromMongo has run for the owner page.
        if (defines.isEmpty())
            setMessage(Lang.as("此页面暂无可自定义的栏位，请先打开该页面"));
        getFooter().addButton(Lang.as("保存"), "javascript:saveCustomGrid('customGrid')");
        // Return goes to the full ownerPage, so its query string is kept.
        getFooter().addButton(Lang.as("返回"), ownerPage);
    }

    private void output(HtmlWriter html, List<ColumnDefine> defines) {
        html.println("<form id=\"customGrid\" method=\"post\" action=\"%s\">", action);
        html.println("<input type=\"hidden\" name=\"opera\" value=\"save\">");
        html.println("<table class=\"dbgrid\"><tr><th>%s</th><th>%s</th>", Lang.as("栏位名称"), Lang.as("显示"));
        if (cusCol != null) {
            for (String title : cusCol.titles)
                html.print("<th>%s</th>", title);
        }
        html.println("</tr>");
        for (ColumnDefine define : defines) {
            // The row has no owner; the anonymous child first prints the title cell and the
            // checkbox cell, then the builder adds cells in the same order as the extra header
            // titles.
            UIComponent tr = new UIComponent(null);
            tr.setRootLabel("tr");
            new UIComponent(tr) {
                @Override
                public void output(HtmlWriter out) {
                    out.print("<td>%s</td>", htmlEncode(define.getTitle()));
                    out.print("<td><input type=\"checkbox\" role=\"visibleField\" value=\"%s\"%s></td>",
                            htmlEncode(define.getField()), define.isVisible() ? " checked" : "");
                }
            };
            if (cusCol != null)
                cusCol.builder.accept(tr, define);
            tr.output(html);
        }
        html.println("</table>");
        html.println("</form>");
    }
}
