/*
 * Contract for beans that build a data-source form link under an owner component.
 */
package com.sytenix.ap.forms;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIUrl;

public interface ApDataSource {

    UIUrl getForm(UIComponent owner);

}
