package site.diteng.common.admin.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * How long a history record is kept. append writes one record to the history table under the handle's corp
 * and user.
 */
public enum HistoryLevel {
    General, Month3, Year1;

    public static final String TABLE = "t_history_log";

    public void append(IHandle handle, String log) {
        append(handle, HistoryType.操作日志, log);
    }

    public void append(IHandle handle, HistoryType type, String log) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", TABLE);
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("corp_no_", handle.getCorpNo());
        query.setValue("user_code_", handle.getUserCode());
        query.setValue("level_", this.ordinal());
        query.setValue("type_", type.ordinal());
        query.setValue("log_", log);
        query.setValue("create_time_", new Datetime());
        query.post();
    }
}
