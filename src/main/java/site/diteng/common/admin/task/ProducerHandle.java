package site.diteng.common.admin.task;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SimpleSession;

/**
 * Handle of background work started by the program itself (no signed-in user): the platform's
 * own corp (setting system.manageBook) and its system user; closing it releases its connection.
 */
public class ProducerHandle implements IHandle, AutoCloseable {
    private ISession session;

    public ProducerHandle() {
        this.session = new SimpleSession(ServerConfig.getProperty("system.manageBook", "000000"), "admin");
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
        session.close();
    }
}
