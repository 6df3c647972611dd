/*
 * A toolbar sheet that lists the rows of a data set as links, each with the module name and a
 * count looked up by module_code_ in subjectNumMap. The row whose code equals code gets the
 * selected class. The url supplier is called once per row while the data set's cursor is on that
 * row, so it can read the current row's fields.
 */
package site.diteng.common.my.forms.ui;

import java.util.Map;
import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.parts.UISheet;

/**
 * Toolbar sheet listing modules (module_code_, module_name_ of the data set) with their counts; the
 * current module (code) is marked.
 */
public class UISheetModuleMenus extends UISheet {
    private DataSet dataSet;
    private String code;
    private Supplier<String> url;
    /**
     * An empty map by default, so lookups never meet a null map before setSubjectNumMap is called.
     */
    private Map<String, Long> subjectNumMap = Map.of();

    public UISheetModuleMenus(UIComponent owner) {
        super(owner, "sheet-modules", Lang.as("模组"));
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /** The link of the current row of the data set. */
    public void setUrl(Supplier<String> url) {
        this.url = url;
    }

    public void setSubjectNumMap(Map<String, Long> subjectNumMap) {
        this.subjectNumMap = subjectNumMap;
    }

    @Override
    protected boolean isEmpty() {
        // The sheet counts as empty when there is no data set or it has no rows.
        return dataSet == null || dataSet.size() == 0;
    }

    @Override
    protected void outputBody(HtmlWriter html) {
        html.println("<ul>");
        // Rewinding with first() before the fetch loop makes every output start from the first
        // row, wherever the cursor was left.
        dataSet.first();
        while (dataSet.fetch()) {
            String moduleCode = dataSet.getString("module_code_");
            // A module missing from the map shows 0: with {"A": 3}, rows A and B read A(3) and
            // B(0).
            Long num = subjectNumMap.get(moduleCode);
            // Calling equals on the row's code means a code left null selects no row.
            html.print("<li%s><a href=\"%s\">%s", moduleCode.equals(code) ? " class=\"selected\"" : "",
                    url != null ? url.get() : "", dataSet.getString("module_name_"));
            html.println("(<em class=\"subjectNum\">%s</em>)</a></li>", num != null ? num : 0);
        }
        html.println("</ul>");
    }
}
