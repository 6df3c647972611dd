/*
 * Collects a subject and body through chained setters, then on send saves them for one user
 * through MVDefaultSender, using the handle's corp unless another was set.
 */
package site.diteng.common.my.queue.data;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;

import site.diteng.common.my.utils.sender.MVDefaultSender;

/**
 * A message to one user, possibly of another corp (setCorpNo), delivered to his inbox when sent.
 */
public class MessageQueue {
    private final String userCode;
    private String corpNo;
    private String subject;
    private final StringBuilder content = new StringBuilder();

    public MessageQueue(String userCode) {
        this.userCode = userCode;
    }

    public MessageQueue setCorpNo(String corpNo) {
        this.corpNo = corpNo;
        return this;
    }

    public MessageQueue setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public MessageQueue append(String text) {
        if (text != null)
            content.append(text);
        return this;
    }

    /**
     * The format is run through String.format before adding, e.g. append("%s pcs", 5) adds "5
     * pcs".
     */
    public MessageQueue append(String format, Object... args) {
        content.append(String.format(format, args));
        return this;
    }

    public void send(IHandle handle) {
        String corp = Utils.isEmpty(corpNo) ? handle.getCorpNo() : corpNo;
        // The sender recorded is the handle's user, not the recipient; the body is whatever was
        // appended, empty if nothing was.
        MVDefaultSender.save(handle, corp, userCode, subject, content.toString(), handle.getUserCode());
    }
}
