package cn.cerc.db.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.cerc.db.mysql.MysqlServer;

/**
 * A session kept in a map. The well-known keys are {@link #CORP_NO}, {@link #USER_CODE},
 * {@link #USER_NAME}, {@link #TOKEN}, {@link #VERSION}, {@link #INDUSTRY} and {@link #SUPER_USER}; the
 * database connection lives under {@link #SQL_SESSION}.
 */
public class SimpleSession implements ISession {
    public static final String CORP_NO = "corp_no";
    public static final String USER_CODE = "user_code";
    public static final String USER_NAME = "user_name";
    public static final String TOKEN = "token";
    public static final String VERSION = "version";
    public static final String INDUSTRY = "industry";
    public static final String SUPER_USER = "super_user";
    public static final String SQL_SESSION = "sqlSession";

    private final Map<String, Object> items = new ConcurrentHashMap<>();

    public SimpleSession() {
    }

    public SimpleSession(String corpNo, String userCode) {
        setCorpNo(corpNo);
        setUserCode(userCode);
    }

    private String text(String key) {
        Object value = items.get(key);
        return value == null ? "" : value.toString();
    }

    @Override
    public String getCorpNo() {
        return text(CORP_NO);
    }

    public SimpleSession setCorpNo(String corpNo) {
        setProperty(CORP_NO, corpNo);
        return this;
    }

    @Override
    public String getUserCode() {
        return text(USER_CODE);
    }

    public SimpleSession setUserCode(String userCode) {
        setProperty(USER_CODE, userCode);
        return this;
    }

    @Override
    public String getUserName() {
        return text(USER_NAME);
    }

    public SimpleSession setUserName(String userName) {
        setProperty(USER_NAME, userName);
        return this;
    }

    @Override
    public String getToken() {
        return text(TOKEN);
    }

    public SimpleSession setToken(String token) {
        setProperty(TOKEN, token);
        return this;
    }

    @Override
    public String getVersion() {
        return text(VERSION);
    }

    public SimpleSession setVersion(String version) {
        setProperty(VERSION, version);
        return this;
    }

    @Override
    public String getIndustry() {
        return text(INDUSTRY);
    }

    public SimpleSession setIndustry(String industry) {
        setProperty(INDUSTRY, industry);
        return this;
    }

    @Override
    public boolean isSuperUser() {
        Object value = items.get(SUPER_USER);
        return value instanceof Boolean b ? b : "true".equals(String.valueOf(value));
    }

    public SimpleSession setSuperUser(boolean superUser) {
        setProperty(SUPER_USER, superUser);
        return this;
    }

    @Override
    public Object getProperty(String key) {
        return key == null ? null : items.get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        if (value == null)
            items.remove(key);
        else
            items.put(key, value);
    }

    @Override
    public void close() {
        Object server = items.remove(SQL_SESSION);
        if (server instanceof MysqlServer mysql)
            mysql.close();
    }
}
