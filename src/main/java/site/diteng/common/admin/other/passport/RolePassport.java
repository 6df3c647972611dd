/*
 * Lists the customer codes the current user may see, read from s_user_cus by corporation and user.
 */
package site.diteng.common.admin.other.passport;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.services.options.user.ShowAllCus;

/**
 * 用户可查看的客户范围
 */
public class RolePassport {
    public static final String TABLE = "s_user_cus";

    /**
     * @return 当前用户被授权的客户代码；可看全部客户（用户参数 ShowAllCus）或未授权任何客户时为空，表示不限制
     */
    public static List<String> getAllCusList(IHandle handle) {
        List<String> items = new ArrayList<>();
        // An empty list means no limit, both here and when the user has no rows, so callers must
        // not read empty as no access.
        if (ShowAllCus.isOn(handle))
            return items;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CusCode_ from %s", TABLE);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode()).build();
        query.openReadonly();
        while (query.fetch())
            items.add(query.getString("CusCode_"));
        return items;
    }

}
