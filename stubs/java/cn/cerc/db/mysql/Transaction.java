package cn.cerc.db.mysql;

import cn.cerc.db.core.IHandle;

/**
 * A database transaction on the connection of the handle's session:
 * {@code try (Transaction tx = new Transaction(handle)) { ...; tx.commit(); }}. Closed without
 * {@link #commit()} it rolls back. A transaction opened while another is open on the same session
 * joins it: only the outer one commits or rolls back.
 */
public class Transaction implements AutoCloseable {
    private final MysqlServer server;
    private final boolean outer;
    private boolean committed;
    private boolean closed;

    public Transaction(IHandle handle) {
        this.server = MysqlServer.get(handle);
        this.outer = server.beginTransaction();
    }

    public boolean commit() {
        if (closed)
            throw new IllegalStateException("the transaction is closed");
        if (!committed) {
            committed = true;
            if (outer) {
                server.endTransaction(true, true);
                closed = true;
            }
        }
        return true;
    }

    public boolean isOuter() {
        return outer;
    }

    @Override
    public void close() {
        if (closed)
            return;
        closed = true;
        server.endTransaction(outer, committed);
    }
}
