package com.sytenix.ar.forms;

import cn.cerc.ui.ssr.form.VuiForm;

/**
 * A corp's own extra search conditions of the AR/AP document lists (a customisation bean; when one is
 * registered, the lists also show the management number).
 */
public interface ARAPSearchCondition {

    void appendSearch(VuiForm search);

}
