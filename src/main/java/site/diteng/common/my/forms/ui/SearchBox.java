package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IPage;

/**
 * A form with a search box page (searchBox), opened from its search field.
 */
public interface SearchBox {

    IPage searchBox();
}
