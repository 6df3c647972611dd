/*
 * Appends one row to the notice history per call, stamped with the current time; the short
 * overload takes the corp and sender from the handle's own session.
 */
package site.diteng.common.my.other.sms;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * History of the notices (SMS) sent to users, table s_notify_history.
 */
public class NotifyHistory {
    public static final String Table = "s_notify_history";

    public static void append(IHandle handle, String userCode, String mobile, String content) {
        append(handle, handle.getCorpNo(), handle.getUserCode(), userCode, mobile, content);
    }

    public static void append(IHandle handle, String corpNo, String sender, String userCode, String mobile,
            String content) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", Table);
        // A maximum of zero opens the table without reading any existing history, only to get a
        // place to append the new row.
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("corp_no_", corpNo);
        query.setValue("sender_", sender);
        query.setValue("user_code_", userCode);
        query.setValue("mobile_", mobile);
        query.setValue("content_", content);
        query.setValue("create_time_", new Datetime());
        query.post();
    }
}
