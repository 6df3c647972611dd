/*
 * Looks up a card's sample data, preferring a row for the current account set over the shared row.
 */
package site.diteng.common.admin.other;

import java.util.List;
import java.util.Optional;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 菜单与数据卡片的示例数据：帐套（或全部帐套，CorpNo_ 为空）为某卡片设置了示例数据时，卡片显示它而不是实际数据
 */
public class SysMenuList {
    public static final String TABLE = "s_menu_sample";

    /**
     * @return 卡片的示例数据（以 DataSet 的 json 存于 Data_），未设置时为空
     */
    public Optional<DataSet> getSampleData(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_,Data_ from %s", TABLE);
        query.addWhere().in("CorpNo_", List.of(handle.getCorpNo(), "")).eq("Code_", code).build();
        // Descending order puts the account set's own code before the empty shared code, and only
        // that first row is read.
        query.add("order by CorpNo_ desc");
        query.openReadonly();
        // If that first row has an empty Data_, the result is empty even when a shared row has
        // data.
        if (query.eof() || Utils.isEmpty(query.getString("Data_")))
            return Optional.empty();
        return Optional.of(new DataSet().setJson(query.getString("Data_")));
    }

}
