package cn.cerc.db.mongo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Optional;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SqlQueryException;
import cn.cerc.db.mysql.MysqlServer;

/**
 * Files kept in the MariaDB table {@code s_mongo_file} (name, content). {@link #getWebfile(String)}
 * reads a file by its name there; a name not kept there is read from the web when it is an http(s)
 * address, else from the object storage folder (setting {@code oss.dir}).
 */
public class MongoOSS {
    public static final String TABLE = "s_mongo_file";

    public static void upload(String name, byte[] content) {
        try (Connection conn = MysqlServer.openConnection();
                PreparedStatement ps = conn.prepareStatement(
                        "replace into " + TABLE + " (name_,content_,create_time_) values (?,?,now())")) {
            ps.setString(1, name);
            ps.setBytes(2, content);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new SqlQueryException(e.getMessage(), e);
        }
    }

    public static Optional<InputStream> getWebfile(String name) {
        if (name == null || name.isEmpty())
            return Optional.empty();
        try (Connection conn = MysqlServer.openConnection();
                PreparedStatement ps = conn.prepareStatement("select content_ from " + TABLE + " where name_=?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next())
                    return Optional.of(new ByteArrayInputStream(rs.getBytes(1)));
            }
        } catch (SQLException e) {
            throw new SqlQueryException(e.getMessage(), e);
        }
        try {
            if (name.startsWith("http://") || name.startsWith("https://")) {
                HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
                        .followRedirects(HttpClient.Redirect.NORMAL).build();
                HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(URI.create(name)).GET().build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                if (response.statusCode() != 200)
                    return Optional.empty();
                return Optional.of(new ByteArrayInputStream(response.body()));
            }
            String dir = ServerConfig.getProperty("oss.dir", "");
            if (dir.isEmpty())
                return Optional.empty();
            String key = name.startsWith("/oss/") ? ossKey(name) : name.replaceFirst("^/+", "");
            Path root = Path.of(dir).toAbsolutePath().normalize();
            Path file = root.resolve(key).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file))
                return Optional.empty();
            return Optional.of(new ByteArrayInputStream(Files.readAllBytes(file)));
        } catch (IOException e) {
            return Optional.empty();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }

    /** The object key of an address /oss/&lt;key&gt; as the storage gives it (segments URL-encoded, options after ?). */
    private static String ossKey(String url) {
        String key = url.substring(5);
        int query = key.indexOf('?');
        if (query >= 0)
            key = key.substring(0, query);
        return java.net.URLDecoder.decode(key.replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8);
    }
}
