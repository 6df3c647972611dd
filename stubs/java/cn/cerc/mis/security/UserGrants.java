package cn.cerc.mis.security;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.mysql.MysqlServer;

/**
 * What a user of a corp was granted: the super-user flag (table sys_user) and the permission keys with
 * their operations (table sys_user_grant; Operators_ is '*' for all, else a comma list such as
 * "append,modify,finish"). Loaded once per session and kept in it under {@link #SESSION_KEY}.
 */
public class UserGrants {
    public static final String SESSION_KEY = "userGrants";
    public static final String ALL = "*";

    private final boolean superUser;
    private final Map<String, Set<String>> keys;

    public UserGrants(boolean superUser, Map<String, Set<String>> keys) {
        this.superUser = superUser;
        this.keys = keys;
    }

    public boolean isSuperUser() {
        return superUser;
    }

    public Set<String> getKeys() {
        return Collections.unmodifiableSet(keys.keySet());
    }

    public boolean has(String key) {
        return superUser || keys.containsKey(key);
    }

    public boolean has(String key, String operator) {
        if (superUser)
            return true;
        Set<String> ops = keys.get(key);
        return ops != null && (ops.contains(ALL) || ops.contains(operator));
    }

    /**
     * The grants of the session's user, loaded from the database at the first call.
     */
    public static UserGrants of(ISession session) {
        if (session == null)
            return new UserGrants(false, Map.of());
        Object value = session.getProperty(SESSION_KEY);
        if (value instanceof UserGrants grants)
            return grants;
        UserGrants grants = load(session.getCorpNo(), session.getUserCode());
        session.setProperty(SESSION_KEY, grants);
        return grants;
    }

    public static UserGrants load(String corpNo, String userCode) {
        if (userCode == null || userCode.isEmpty())
            return new UserGrants(false, Map.of());
        try (Connection conn = openConnection()) {
            boolean superUser = false;
            try (PreparedStatement ps = conn.prepareStatement(
                    "select SuperUser_ from sys_user where CorpNo_=? and Code_=? and Enabled_=1")) {
                ps.setString(1, corpNo);
                ps.setString(2, userCode);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next())
                        superUser = rs.getBoolean(1);
                }
            }
            Map<String, Set<String>> keys = new HashMap<>();
            try (PreparedStatement ps = conn.prepareStatement(
                    "select Permission_,Operators_ from sys_user_grant where CorpNo_=? and UserCode_=?")) {
                ps.setString(1, corpNo);
                ps.setString(2, userCode);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Set<String> ops = keys.computeIfAbsent(rs.getString(1), k -> new HashSet<>());
                        String text = rs.getString(2);
                        if (text == null || text.isBlank())
                            ops.add(ALL);
                        else
                            for (String op : text.split(","))
                                ops.add(op.trim());
                    }
                }
            }
            return new UserGrants(superUser, keys);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * A plain connection to the database of the settings (for sign-in and grants, outside any session).
     */
    public static Connection openConnection() throws SQLException {
        return DriverManager.getConnection(
                ServerConfig.getProperty("db.url", MysqlServer.DEFAULT_URL),
                ServerConfig.getProperty("db.user", "root"), ServerConfig.getProperty("db.password", ""));
    }

}
