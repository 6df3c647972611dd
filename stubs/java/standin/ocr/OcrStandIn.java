package standin.ocr;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.cerc.db.core.ServerConfig;

/**
 * Stands in for the Huawei cloud OCR service that the Huawei SDK (com.sytenix.charge.api.SvrHuaweiGeneralText)
 * calls: {@code POST /v2/<project>/ocr/general-text} (recognizeGeneralText) and the IAM project look-up
 * {@code GET /v3/projects} the SDK makes first when no project id is given. It reads no pictures: the text
 * it "recognizes" is the text the image carries in its own metadata, i.e. the tEXt/zTXt/iTXt chunks of a PNG
 * and the COM segments of a JPEG, one words block per line; an image without such text gives one block
 * naming its format and size (e.g. "png 640x480"). The image comes as base64 ({@code image}) or is fetched
 * from its address ({@code url}). Started by the program when {@code ocr.standin.port} is set; the SDK reaches
 * it at the setting {@code ocr.endpoint}.
 */
public class OcrStandIn {
    private static final Logger log = LoggerFactory.getLogger(OcrStandIn.class);
    private static final ObjectMapper mapper = new ObjectMapper();
    private static HttpServer server;

    /** Starts the stand-in when ocr.standin.port is set; gives its port, or 0 when not started. */
    public static synchronized int startIfSet() throws IOException {
        String port = ServerConfig.getProperty("ocr.standin.port", "");
        if (port.isEmpty())
            return 0;
        return start(Integer.parseInt(port));
    }

    /** Starts the stand-in on the port (0: a free one) and gives the port it listens on. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", OcrStandIn::handle);
            server.start();
            log.info("OCR stand-in listening at http://127.0.0.1:{}/", server.getAddress().getPort());
        }
        return server.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        ObjectNode answer = mapper.createObjectNode();
        String path = exchange.getRequestURI().getPath();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (path.startsWith("/v3/projects")) {
                ObjectNode project = answer.putArray("projects").addObject();
                project.put("id", "standin0000000000000000000000000");
                project.put("name", queryValue(exchange.getRequestURI().getQuery(), "name"));
                project.put("enabled", true);
            } else if (path.endsWith("/ocr/general-text")) {
                JsonNode request = mapper.readTree(body);
                byte[] image;
                if (request.hasNonNull("image") && !request.get("image").asText().isEmpty())
                    image = Base64.getMimeDecoder().decode(request.get("image").asText());
                else if (request.hasNonNull("url") && !request.get("url").asText().isEmpty())
                    image = fetch(request.get("url").asText());
                else
                    throw new IllegalArgumentException("image and url are both empty");
                List<String> lines = recognize(image);
                ObjectNode result = answer.putObject("result");
                result.put("direction", -1);
                result.put("words_block_count", lines.size());
                ArrayNode blocks = result.putArray("words_block_list");
                int y = 0;
                for (String line : lines) {
                    ObjectNode block = blocks.addObject();
                    block.put("words", line);
                    block.put("confidence", 1.0);
                    ArrayNode location = block.putArray("location");
                    location.addArray().add(0).add(y);
                    location.addArray().add(10 * line.length()).add(y);
                    location.addArray().add(10 * line.length()).add(y + 20);
                    location.addArray().add(0).add(y + 20);
                    y += 20;
                }
            } else {
                status = 404;
                answer.put("error_code", "APIG.0101");
                answer.put("error_msg", "The API does not exist or has not been published in the environment");
            }
        } catch (Exception e) {
            log.warn("OCR stand-in: {}", e.getMessage());
            status = 400;
            answer.removeAll();
            answer.put("error_code", "AIS.0103");
            answer.put("error_msg", "The image size does not meet the requirements: " + e.getMessage());
        }
        byte[] data = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.getResponseHeaders().set("X-Request-Id", Long.toHexString(System.nanoTime()));
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String queryValue(String query, String key) {
        if (query != null)
            for (String item : query.split("&"))
                if (item.startsWith(key + "="))
                    return java.net.URLDecoder.decode(item.substring(key.length() + 1), StandardCharsets.UTF_8);
        return "";
    }

    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            return in.readAllBytes();
        }
    }

    /** The text lines the image carries in its metadata, else its format and size. */
    static List<String> recognize(byte[] image) throws IOException {
        List<String> texts = new ArrayList<>();
        String format;
        if (image.length > 8 && (image[0] & 0xff) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G') {
            format = "png";
            pngTexts(image, texts);
        } else if (image.length > 4 && (image[0] & 0xff) == 0xFF && (image[1] & 0xff) == 0xD8) {
            format = "jpg";
            jpegComments(image, texts);
        } else {
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
            if (picture == null)
                throw new IOException("not an image");
            format = "image";
        }
        List<String> lines = new ArrayList<>();
        for (String text : texts)
            for (String line : text.split("\\r?\\n"))
                if (!line.isBlank())
                    lines.add(line.trim());
        if (lines.isEmpty()) {
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
            if (picture == null)
                throw new IOException("not an image");
            lines.add(String.format("%s %dx%d", format, picture.getWidth(), picture.getHeight()));
        }
        return lines;
    }

    /** tEXt, zTXt and iTXt chunks: the text after the keyword. */
    private static void pngTexts(byte[] data, List<String> texts) throws IOException {
        int pos = 8;
        while (pos + 8 <= data.length) {
            int length = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8)
                    | (data[pos + 3] & 0xff);
            String type = new String(data, pos + 4, 4, StandardCharsets.ISO_8859_1);
            int start = pos + 8;
            if (length < 0 || start + length > data.length)
                break;
            int keyEnd = start;
            while (keyEnd < start + length && data[keyEnd] != 0)
                keyEnd++;
            if ("tEXt".equals(type)) {
                texts.add(new String(data, keyEnd + 1, start + length - keyEnd - 1, StandardCharsets.ISO_8859_1));
            } else if ("zTXt".equals(type)) {
                texts.add(new String(inflate(data, keyEnd + 2, start + length - keyEnd - 2), StandardCharsets.ISO_8859_1));
            } else if ("iTXt".equals(type)) {
                boolean compressed = data[keyEnd + 1] != 0;
                int p = keyEnd + 3;
                for (int i = 0; i < 2; i++) { // language tag, translated keyword
                    while (p < start + length && data[p] != 0)
                        p++;
                    p++;
                }
                int size = start + length - p;
                texts.add(new String(compressed ? inflate(data, p, size) : java.util.Arrays.copyOfRange(data, p, p + size),
                        StandardCharsets.UTF_8));
            } else if ("IEND".equals(type)) {
                break;
            }
            pos = start + length + 4;
        }
    }

    private static byte[] inflate(byte[] data, int offset, int length) throws IOException {
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(data, offset, length))) {
            return in.readAllBytes();
        }
    }

    /** COM segments (UTF-8) up to the start of the scan. */
    private static void jpegComments(byte[] data, List<String> texts) {
        int pos = 2;
        while (pos + 4 <= data.length && (data[pos] & 0xff) == 0xFF) {
            int marker = data[pos + 1] & 0xff;
            if (marker == 0xDA || marker == 0xD9)
                break;
            int length = ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
            if (marker == 0xFE && pos + 2 + length <= data.length)
                texts.add(new String(data, pos + 4, length - 2, StandardCharsets.UTF_8));
            pos += 2 + length;
        }
    }
}
