/*
 * Contract a form fulfils to accept Excel imports through ImportExcelPage, which calls
 * importBefore once, importExecute for each row, then importAfter with all rows.
 */
package site.diteng.common.admin.other.excel;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.page.ResultMessage;
import site.diteng.common.admin.entity.ImportFileEntity;

/**
 * 可从 Excel 导入资料的表单：importExcel 显示导入页（ImportExcelPage），导入时先调用 importBefore，
 * 再逐行调用 importExecute，最后以全部行及结果调用 importAfter
 */
public interface IimportExcel {

    IPage importExcel() throws Exception;

    default void importBefore(IHandle handle) throws Exception {
    }

    /**
     * Called once per row; the import page records a null result or a RuntimeException as a failed
     * row.
     */
    ImportResult importExecute(IHandle handle, DataRow current);

    default void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity,
            ResultMessage result) throws Exception {
    }

}
