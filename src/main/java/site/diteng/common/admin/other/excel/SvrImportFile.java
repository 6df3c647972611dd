/*
 * Names the two tables of the import log and looks up the data created by one import.
 */
package site.diteng.common.admin.other.excel;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 导入文件的记录：s_import_file 每次导入一笔，s_import_file_detail 每行一笔（含生成资料的 UID_）
 */
public class SvrImportFile {
    public static final String TABLE = "s_import_file";
    public static final String DETAIL = "s_import_file_detail";

    /**
     * @return 某次导入（fileId）在菜单 menuCode 下成功生成的资料 UID_
     */
    public static List<Integer> getAssociateDataUidList(IHandle handle, String fileId, String menuCode) {
        List<Integer> items = new ArrayList<>();
        MysqlQuery query = new MysqlQuery(handle);
        // The join limits detail rows to a header of the current corporation and the given menu,
        // so a fileId from another menu returns nothing. Result_ 1 keeps only rows that succeeded.
        query.add("select d.DataUID_ from %s d inner join %s f on d.FileId_=f.FileId_", DETAIL, TABLE);
        query.addWhere()
                .eq("f.CorpNo_", handle.getCorpNo())
                .eq("f.FileId_", fileId)
                .eq("f.MenuCode_", menuCode)
                .eq("d.Result_", 1)
                .build();
        query.openReadonly();
        while (query.fetch()) {
            // Rows with DataUID_ 0 or below, such as those from ImportResult.fail, are skipped.
            if (query.getInt("DataUID_") > 0)
                items.add(query.getInt("DataUID_"));
        }
        return items;
    }

}
