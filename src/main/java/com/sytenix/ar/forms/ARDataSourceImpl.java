package com.sytenix.ar.forms;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/**
 * A further kind of data an AR statement can import (a plugin bean): it adds its entry link to the
 * import choice and gives the link back so the statement number can be put on it. The sales and their
 * returns (ARSalesDataSource) are installed by default.
 */
public interface ARDataSourceImpl {

    UrlRecord getForm(UIComponent owner);

}
