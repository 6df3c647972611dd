/*
 * Looks up the lowest user code of a company, optionally only among enabled users. The query runs
 * through a short-lived session opened for that company.
 */
package site.diteng.common.admin.utils;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.services.cache.UserList;

/**
 * 用户相关的工具
 */
public class UserTool {

    /**
     * @param corpNo      帐套代码
     * @param onlyEnabled 是否只取启用中的用户
     * @return 帐套的第一个用户（按用户代码排序），没有时为空字符串
     */
    public static String getFirstUserCode(IHandle handle, String corpNo, boolean onlyEnabled) {
        // The session is built for the target company with the caller's user code, not for the
        // caller's own company. The finally block closes it even if the query throws.
        SimpleSession session = new SimpleSession(corpNo, handle.getUserCode());
        try {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select Code_ from %s", UserList.TABLE);
            var where = query.addWhere().eq("CorpNo_", corpNo);
            if (onlyEnabled)
                where.eq("Enabled_", 1);
            where.build();
            query.add("order by Code_");
            // Combined with order by Code_, keeping one row yields the smallest code.
            query.setMaximum(1);
            query.openReadonly();
            return query.eof() ? "" : query.getString("Code_");
        } finally {
            session.close();
        }
    }

}
