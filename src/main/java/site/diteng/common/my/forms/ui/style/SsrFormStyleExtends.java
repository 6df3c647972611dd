package site.diteng.common.my.forms.ui.style;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;

/**
 * Search-form blocks of the product, beside those of the form's default style T: a field with the
 * search button beside it, choice tabs.
 */
public class SsrFormStyleExtends<T extends SsrFormStyleDefault> {

    /** The block, always shown, with the search button beside it. */
    public SsrBlock getCustomSearchButton(SsrBlock block) {
        return block.option("_isShowSearchButton", "1").display(ViewDisplay.强制显示.ordinal());
    }

    /** The same; the number of rows to load (maxRecordField) keeps the value the record has. */
    public SsrBlock getCustomSearchButton(SsrBlock block, String maxRecordField) {
        return getCustomSearchButton(block);
    }

    /** Tabs choosing a value of field (the choices given by toMap), always shown. */
    public FormStringField getTabs(String field) {
        return new FormStringField("", field).display(ViewDisplay.强制显示.ordinal());
    }

    /** Tabs choosing a value of field, beside a search text box (searchField) and the search button. */
    public FormStringField getSearchTabs(String field, String searchField) {
        return new SearchTabs(field, searchField).display(ViewDisplay.强制显示.ordinal());
    }

    /**
     * Choice tabs with a search text box: the form posts both fields.
     */
    private static class SearchTabs extends FormStringField {
        private final String searchField;

        SearchTabs(String field, String searchField) {
            super("", field);
            this.searchField = searchField;
            option("_isShowSearchButton", "1");
        }

        @Override
        public List<String> fields() {
            List<String> result = new ArrayList<>(super.fields());
            result.add(searchField);
            return result;
        }

        @Override
        public void outputForm(HtmlWriter out, DataRow row, String submitName) {
            String value = row != null && row.exists(searchField) ? row.getString(searchField) : "";
            out.print("<div class=\"formField\"><input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"></div>",
                    searchField, searchField, UIComponent.htmlEncode(value));
            super.outputForm(out, row, submitName);
        }
    }
}
