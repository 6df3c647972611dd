package cn.cerc.db.queue;

import cn.cerc.db.core.Datetime;

/**
 * One message of the queue table {@code s_queue_message}: the topic (the name of the queue bean that
 * runs it), its data (text, usually JSON), the corp and user it runs for, and its group, step and
 * status (see {@link MessageStatus}).
 */
public class MessageData implements MessageProps {
    private long uid;
    private String msgId;
    private String topic;
    private String data;
    private String corpNo;
    private String userCode;
    private String groupCode;
    private String project;
    private int step;
    private int status;
    private int times;
    private String message;
    private Datetime createTime;

    public MessageData() {
    }

    public MessageData(String topic, String data) {
        this.topic = topic;
        this.data = data;
    }

    public long getUid() {
        return uid;
    }

    public MessageData setUid(long uid) {
        this.uid = uid;
        return this;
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

    public String getData() {
        return data;
    }

    public MessageData setData(String data) {
        this.data = data;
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

    public String getProject() {
        return project;
    }

    public MessageData setProject(String project) {
        this.project = project;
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

    /** See {@link MessageStatus}. */
    public int getStatus() {
        return status;
    }

    public MessageData setStatus(int status) {
        this.status = status;
        return this;
    }

    @Override
    public int getTimes() {
        return times;
    }

    public MessageData setTimes(int times) {
        this.times = times;
        return this;
    }

    /** The outcome text written when the message finished (an error message when it failed). */
    public String getMessage() {
        return message;
    }

    public MessageData setMessage(String message) {
        this.message = message;
        return this;
    }

    public Datetime getCreateTime() {
        return createTime;
    }

    public MessageData setCreateTime(Datetime createTime) {
        this.createTime = createTime;
        return this;
    }

    @Override
    public String toString() {
        return String.format("%s[%s] %s/%s step %d status %d", topic, msgId, corpNo, userCode, step, status);
    }
}
