package standin.oss;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import cn.cerc.db.core.ServerConfig;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Stands in for the object storage (behind MyOss, DitengOss, AliyunOssProcess, ExportExcelFile.buildUrl,
 * MongoOSS.getWebfile): an object of key {@code k} is the file {@code <oss.dir>/k}, served at
 * {@code /oss/k} byte for byte (image process options such as {@code x-oss-process} give the original).
 */
public class OssServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String key = req.getPathInfo();
        Path root = Path.of(ServerConfig.getProperty("oss.dir", "target/oss")).toAbsolutePath().normalize();
        Path file = key == null ? root : root.resolve(key.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root) || file.equals(root) || !Files.isRegularFile(file)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String type = getServletContext().getMimeType(file.getFileName().toString());
        resp.setContentType(type != null ? type : "application/octet-stream");
        resp.setContentLengthLong(Files.size(file));
        String name = URLEncoder.encode(file.getFileName().toString(), StandardCharsets.UTF_8).replace("+", "%20");
        resp.setHeader("Content-Disposition", "inline; filename*=UTF-8''" + name);
        Files.copy(file, resp.getOutputStream());
    }
}
