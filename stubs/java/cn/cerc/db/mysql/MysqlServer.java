package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServerConfig;

/**
 * The database connection of one session, opened lazily from the settings {@code db.url},
 * {@code db.user}, {@code db.password}. It is kept in the session as the property
 * {@code sqlSession}; {@link #get(IHandle)} finds (or makes) it. It counts the open
 * {@link Transaction}s so that nested ones join the outer one.
 */
public class MysqlServer implements AutoCloseable {
    public static final String SESSION_KEY = "sqlSession";
    public static final String DEFAULT_URL = "jdbc:mariadb://127.0.0.1:3306/erp?createDatabaseIfNotExist=true";
    private static final MysqlServer SYSTEM = new MysqlServer();

    private Connection connection;
    private int tag;
    private int transactionDepth;

    public MysqlServer() {
    }

    /** The connection holder of the handle's session (made on first use); without a session a shared one. */
    public static MysqlServer get(IHandle handle) {
        ISession session = handle == null ? null : handle.getSession();
        if (session == null)
            return SYSTEM;
        synchronized (session) {
            return (MysqlServer) session.getProperty(SESSION_KEY, MysqlServer.class);
        }
    }

    /** A new connection from the settings (the caller closes it). */
    public static Connection openConnection() throws SQLException {
        String url = ServerConfig.getProperty("db.url", DEFAULT_URL);
        Properties props = new Properties();
        props.setProperty("user", ServerConfig.getProperty("db.user", "root"));
        props.setProperty("password", ServerConfig.getProperty("db.password", ""));
        props.setProperty("allowMultiQueries", "true");
        return DriverManager.getConnection(url, props);
    }

    public synchronized Connection getConnection() {
        try {
            if (connection == null || connection.isClosed() || (transactionDepth == 0 && !connection.isValid(2))) {
                if (connection != null && transactionDepth > 0)
                    throw new SQLException("the connection was lost inside a transaction");
                connection = openConnection();
            }
            return connection;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public boolean isActive() {
        return connection != null;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public boolean inTransaction() {
        return transactionDepth > 0;
    }

    /** Opens a transaction level; the first level turns auto-commit off. Gives true for the outer one. */
    synchronized boolean beginTransaction() {
        Connection conn = getConnection();
        try {
            if (transactionDepth == 0)
                conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        transactionDepth++;
        return transactionDepth == 1;
    }

    /** Closes a transaction level; the outer level commits or rolls back and turns auto-commit on. */
    synchronized void endTransaction(boolean outer, boolean commit) {
        transactionDepth--;
        if (!outer)
            return;
        try {
            if (commit)
                connection.commit();
            else
                connection.rollback();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            try {
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                connection = null;
            }
        }
    }

    @Override
    public synchronized void close() {
        if (connection != null) {
            try {
                if (!connection.getAutoCommit())
                    connection.rollback();
                connection.close();
            } catch (SQLException e) {
                // the connection is gone either way
            }
            connection = null;
            transactionDepth = 0;
        }
    }
}
