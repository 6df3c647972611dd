package cn.cerc.db.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.springframework.stereotype.Component;

/**
 * The program's settings: a {@code -Dkey=value} system property wins, else the classpath
 * {@code application.properties}, else the given default. The server flags read the keys
 * {@code server.master}, {@code server.develop}, {@code server.fpl_original}, {@code server.csp_original}
 * (all false unless set to true) and {@code server.industry}.
 */
@Component
public class ServerConfig {
    private static volatile Properties properties;

    private static Properties properties() {
        if (properties == null) {
            synchronized (ServerConfig.class) {
                if (properties == null) {
                    Properties items = new Properties();
                    try (InputStream input = ServerConfig.class.getClassLoader()
                            .getResourceAsStream("application.properties")) {
                        if (input != null)
                            items.load(new InputStreamReader(input, StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    properties = items;
                }
            }
        }
        return properties;
    }

    public static String getProperty(String key, String def) {
        String value = System.getProperty(key);
        if (value != null)
            return value;
        return properties().getProperty(key, def);
    }

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    private static boolean flag(String key) {
        return "true".equalsIgnoreCase(getProperty(key, "false").trim());
    }

    public boolean isServerMaster() {
        return flag("server.master");
    }

    public boolean isServerDevelop() {
        return flag("server.develop");
    }

    public boolean isFplOriginal() {
        return flag("server.fpl_original");
    }

    public boolean isCspOriginal() {
        return flag("server.csp_original");
    }

    public String getIndustry() {
        return getProperty("server.industry", "");
    }
}
