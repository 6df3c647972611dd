/*
 * Plugin contract with one hook that receives the handle, a sheet URL part, a slave-data string
 * and a sheet line item.
 */
package com.sytenix.ar.plugins;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.plugins.Plugin;

import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;

@LastModified(name = "Bob", date = "2024-01-15")
public interface Plugin_FrmThreeMergeWay_Execute extends Plugin {

    void execute_attachMenu(IHandle handle, UISheetUrl sheetUrl, String slaveData, UISheetLine item);

}
