package com.sytenix.ar.forms;

import cn.cerc.ui.ssr.form.VuiForm;

/**
 * Extra search conditions of the receivable/payable lists. When a bean of this type is registered,
 * the lists add its search blocks and the management-number column; none is registered by default.
 */
public interface ARAPSearchCondition {

    void appendSearch(VuiForm search);

}
