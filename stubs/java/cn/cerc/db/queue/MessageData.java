/*
 * Holds one queue message's fields, with each setter returning this for chaining; of builds one
 * from a queue-table row.
 */
package cn.cerc.db.queue;

import cn.cerc.db.core.DataRow;

/**
 * One message of the queue table: the topic (the name of the queue bean that runs it), its body (text,
 * usually JSON), the corp and user it runs for, its group and step.
 */
public class MessageData implements MessageProps {
    private String msgId;
    private String topic;
    private String body;
    private String corpNo;
    private String userCode;
    private String groupCode;
    private int step;

    public MessageData() {
    }

    public MessageData(String topic, String body) {
        this.topic = topic;
        this.body = body;
    }

    /** A message from a queue-table row (msg_id_, topic_, corp_no_, user_code_, body_, group_code_, step_). */
    public static MessageData of(DataRow row) {
        MessageData data = new MessageData(row.getString("topic_"), row.getString("body_"));
        // A column without a value leaves its field null; step_ is read with getInt without that
        // check.
        data.msgId = row.hasValue("msg_id_") ? row.getString("msg_id_") : null;
        data.corpNo = row.hasValue("corp_no_") ? row.getString("corp_no_") : null;
        data.userCode = row.hasValue("user_code_") ? row.getString("user_code_") : null;
        data.groupCode = row.hasValue("group_code_") ? row.getString("group_code_") : null;
        data.step = row.getInt("step_");
        return data;
    }

    @Override
    public String getMsgId() {
        return msgId;
    }

    public MessageData setMsgId(String msgId) {
        this.msgId = msgId;
        return this;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    public MessageData setTopic(String topic) {
        this.topic = topic;
        return this;
    }

    public String getBody() {
        return body;
    }

    public MessageData setBody(String body) {
        this.body = body;
        return this;
    }

    @Override
    public String getCorpNo() {
        return corpNo;
    }

    public MessageData setCorpNo(String corpNo) {
        this.corpNo = corpNo;
        return this;
    }

    @Override
    public String getUserCode() {
        return userCode;
    }

    public MessageData setUserCode(String userCode) {
        this.userCode = userCode;
        return this;
    }

    @Override
    public String getGroupCode() {
        return groupCode;
    }

    public MessageData setGroupCode(String groupCode) {
        this.groupCode = groupCode;
        return this;
    }

    @Override
    public int getStep() {
        return step;
    }

    public MessageData setStep(int step) {
        this.step = step;
        return this;
    }

    @Override
    public String toString() {
        return String.format("%s[%s] %s/%s group %s step %d", topic, msgId, corpNo, userCode, groupCode, step);
    }
}
