package site.diteng.common.my.forms.ui.style;

import cn.cerc.ui.ssr.form.FormStringField;

/**
 * Further blocks of a search form.
 */
public class SsrFormStyleExtends {

    /** The field with a search button next to it, so that it alone can start the search. */
    public FormStringField getCustomSearchButton(FormStringField field) {
        return field.option("_isShowSearchButton", "1");
    }
}
