package cn.cerc.db.queue;

/** What a consumer knows of the message it runs (besides its data). */
public interface MessageProps {

    String getMsgId();

    String getTopic();

    String getCorpNo();

    String getUserCode();

    /** The group the message belongs to (null for a single message). */
    String getGroupCode();

    int getStep();

    /** How many times the message has been taken, this time included. */
    int getTimes();
}
