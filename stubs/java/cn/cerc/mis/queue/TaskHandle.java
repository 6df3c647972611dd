package cn.cerc.mis.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SimpleSession;

/**
 * A handle for background work: the platform's own corp ({@code system.manageBook}) and the system user,
 * or the given corp and user. Closing it releases the session's connection.
 */
public class TaskHandle implements IHandle, AutoCloseable {
    private ISession session;

    public TaskHandle() {
        this(ServerConfig.getProperty("system.manageBook", "000000"), "admin");
    }

    public TaskHandle(String corpNo, String userCode) {
        this.session = new SimpleSession(corpNo, userCode);
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    @Override
    public void close() {
        if (session != null)
            session.close();
    }

}
