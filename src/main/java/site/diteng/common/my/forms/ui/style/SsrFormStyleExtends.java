package site.diteng.common.my.forms.ui.style;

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

    /** The same, the search also posting the field maxRecordField (kept in the record). */
    public SsrBlock getCustomSearchButton(SsrBlock block, String maxRecordField) {
        return getCustomSearchButton(block).option("_maxRecordField", maxRecordField);
    }

    /** Tabs choosing a value of field (the choices given by toMap), always shown. */
    public FormStringField getTabs(String field) {
        return new FormStringField("", field).display(ViewDisplay.强制显示.ordinal());
    }

    /** Tabs choosing a value of field, beside the search text box searchField. */
    public FormStringField getSearchTabs(String field, String searchField) {
        return getTabs(field).option("_searchField", searchField);
    }
}
