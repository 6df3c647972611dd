/*
 * Builds a subject and growing text for one receiver. On send it writes them as one unread row of
 * the inbox table, under the handle's corp and with the handle's user as sender. The static save
 * does the same write for any corp and sender, and all these classes store messages through it.
 */
package site.diteng.common.my.utils.sender;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-app message to one user of the current corp: stored in his inbox (table s_user_message) when
 * sent.
 */
public class MVDefaultSender {
    private static final Logger log = LoggerFactory.getLogger(MVDefaultSender.class);
    public static final String Table = "s_user_message";
    private final String userCode;
    private final String subject;
    /**
     * Starts with the constructor's text, where a null text leaves it empty, and grows with each
     * append until send.
     */
    private final StringBuilder content = new StringBuilder();

    public MVDefaultSender(String userCode, String subject, String content) {
        this.userCode = userCode;
        this.subject = subject;
        if (content != null)
            this.content.append(content);
    }

    public MVDefaultSender append(String text) {
        if (text != null)
            this.content.append(text);
        return this;
    }

    /**
     * Formatting happens right away with String.format, so send stores the finished text.
     */
    public MVDefaultSender append(String format, Object... args) {
        this.content.append(String.format(format, args));
        return this;
    }

    public void send(IHandle handle) {
        save(handle, handle.getCorpNo(), userCode, subject, content.toString(), handle.getUserCode());
    }

    /**
     * Stores a message in the inbox of a user of the given corp.
     */
    public static void save(IHandle handle, String corpNo, String userCode, String subject, String content,
            String sender) {
        // Without a receiver nothing is stored; only a warning with the subject is logged.
        if (Utils.isEmpty(userCode)) {
            log.warn("message without receiver: {}", subject);
            return;
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", Table);
        // Maximum 0 opens the table's structure without loading rows, only so the new row can be
        // appended.
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("corp_no_", corpNo);
        query.setValue("user_code_", userCode);
        query.setValue("subject_", subject);
        query.setValue("content_", content);
        query.setValue("sender_", sender);
        query.setValue("read_", false);
        query.setValue("create_time_", new Datetime());
        query.post();
        log.info("message to {}/{}: {}", corpNo, userCode, subject);
    }
}
