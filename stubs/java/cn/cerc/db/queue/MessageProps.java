package cn.cerc.db.queue;

/** What a consumer knows of the message it runs (besides its body). */
public interface MessageProps {

    String getMsgId();

    String getTopic();

    String getCorpNo();

    String getUserCode();

    /** The group the message belongs to (empty or null for a single message). */
    String getGroupCode();

    int getStep();
}
