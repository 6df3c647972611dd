package site.diteng.common.custom.plugin;

import cn.cerc.mis.plugins.Plugin;
import cn.cerc.ui.grid.DataGrid;

/**
 * Customer plugin adding its own columns to the lines of the payment application page.
 */
public interface Plugin_FrmAPCashApply_modify extends Plugin {

    void modify_addColumn(DataGrid grid);

    void modify_addIsPhoneColumn(DataGrid grid);
}
