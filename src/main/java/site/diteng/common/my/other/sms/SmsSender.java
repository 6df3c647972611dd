package site.diteng.common.my.other.sms;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in of the SMS gateway: a text sent to a mobile is stored in table s_sms_send and logged,
 * nothing leaves the machine.
 */
public class SmsSender {
    private static final Logger log = LoggerFactory.getLogger(SmsSender.class);
    public static final String Table = "s_sms_send";

    /**
     * Sends the text for the corp to the mobile; false when there is no mobile or no text.
     */
    public static boolean send(String corpNo, String mobile, String templateCode, String text) {
        if (Utils.isEmpty(mobile) || Utils.isEmpty(text))
            return false;
        SimpleSession session = new SimpleSession(corpNo, "");
        try {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select * from %s", Table);
            query.setMaximum(0);
            query.open();
            query.append();
            query.setValue("corp_no_", corpNo);
            query.setValue("mobile_", mobile);
            query.setValue("template_", templateCode);
            query.setValue("text_", text);
            query.setValue("create_time_", new Datetime());
            query.post();
        } finally {
            session.close();
        }
        log.info("sms to {} ({}): {}", mobile, corpNo, text);
        return true;
    }
}
