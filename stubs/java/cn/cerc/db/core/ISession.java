package cn.cerc.db.core;

/**
 * The session of a signed-in user (or of a background job). It owns the user's database connection,
 * kept as the property {@code sqlSession}.
 */
public interface ISession extends AutoCloseable {

    String getCorpNo();

    String getUserCode();

    String getUserName();

    String getToken();

    String getVersion();

    String getIndustry();

    boolean isSuperUser();

    Object getProperty(String key);

    void setProperty(String key, Object value);

    /**
     * Returns the property; when it is not set yet and a class is given, an instance of that class
     * (its public no-arg constructor) is made, stored under the key and returned.
     */
    default Object getProperty(String key, Class<?> clazz) {
        Object value = getProperty(key);
        if (value == null && clazz != null) {
            try {
                value = clazz.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            setProperty(key, value);
        }
        return value;
    }

    /** Releases the session's database connection. */
    @Override
    void close();
}
