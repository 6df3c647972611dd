package site.diteng.common.my.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Text helpers of the messages.
 */
public class MessageUtils {

    /**
     * Encodes text as the browser's encodeURIComponent does.
     */
    public static String encodeURIComponent(String text) {
        if (text == null)
            return "";
        return URLEncoder.encode(text, StandardCharsets.UTF_8)
                .replace("+", "%20")
                .replace("%21", "!")
                .replace("%27", "'")
                .replace("%28", "(")
                .replace("%29", ")")
                .replace("%7E", "~");
    }
}
