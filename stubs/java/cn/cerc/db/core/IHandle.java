package cn.cerc.db.core;

public interface IHandle {

    ISession getSession();

    void setSession(ISession session);

    default String getCorpNo() {
        ISession session = getSession();
        return session == null ? "" : session.getCorpNo();
    }

    default String getUserCode() {
        ISession session = getSession();
        return session == null ? "" : session.getUserCode();
    }

    default String getIndustry() {
        ISession session = getSession();
        return session == null ? "" : session.getIndustry();
    }
}
