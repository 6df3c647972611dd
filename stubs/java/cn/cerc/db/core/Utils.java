package cn.cerc.db.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public class Utils {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Object value) {
        if (value == null)
            return true;
        if (value instanceof CharSequence text)
            return text.isEmpty();
        if (value instanceof Collection<?> items)
            return items.isEmpty();
        if (value instanceof Map<?, ?> items)
            return items.isEmpty();
        if (value instanceof Object[] items)
            return items.length == 0;
        return false;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    public static boolean isNumeric(String value) {
        if (value == null || value.isBlank())
            return false;
        try {
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isNotNumeric(String value) {
        return !isNumeric(value);
    }

    /**
     * Rounds half up. A negative scale keeps that many decimals (-2: 0.01), a positive one rounds to
     * tens, hundreds... (2: 100), 0 to a whole number.
     */
    public static double roundTo(double value, int scale) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        BigDecimal result = new BigDecimal(Double.toString(value)).setScale(-scale, RoundingMode.HALF_UP);
        return result.doubleValue();
    }

    /** Rounded half up to a whole number. */
    public static int round(double value) {
        return (int) roundTo(value, 0);
    }

    /** Formats with a {@link DecimalFormat} pattern; a leading comma asks for grouping. */
    public static String formatFloat(String pattern, double value) {
        String format = pattern;
        if (format.startsWith(","))
            format = "#" + format;
        DecimalFormat df = new DecimalFormat(format);
        df.setRoundingMode(RoundingMode.HALF_UP);
        if (!Double.isFinite(value)) // a rate over a zero base
            return df.format(value);
        String result = df.format(new BigDecimal(Double.toString(value)));
        return "-0".equals(result) ? "0" : result;
    }

    public static String intToStr(int value) {
        return String.valueOf(value);
    }

    public static String intToStr(double value) {
        return String.valueOf((long) value);
    }

    public static int strToIntDef(String value, int def) {
        if (value == null)
            return def;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double strToDoubleDef(String value, double def) {
        if (value == null)
            return def;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String newGuid() {
        return "{" + UUID.randomUUID().toString().toUpperCase() + "}";
    }

    /** Part of a text: start counts from 1; out of range parts are cut off. */
    public static String copy(String text, int start, int length) {
        if (text == null || length <= 0)
            return "";
        int begin = Math.max(start, 1) - 1;
        if (begin >= text.length())
            return "";
        int end = Math.min(text.length(), begin + length);
        return end <= begin ? "" : text.substring(begin, end);
    }

    /** Position of sub in text, counted from 1; 0 when absent. */
    public static int pos(String sub, String text) {
        if (sub == null || text == null)
            return 0;
        return text.indexOf(sub) + 1;
    }

    public static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /** Escapes a text for use inside a quoted SQL literal. */
    public static String safeString(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /** Hides the middle of a text: keeps fromStart characters at its start and fromEnd at its end. */
    public static String confused(String text, int fromStart, int fromEnd) {
        if (text == null || text.length() <= fromStart + fromEnd)
            return text;
        return text.substring(0, fromStart) + "*".repeat(text.length() - fromStart - fromEnd)
                + text.substring(text.length() - fromEnd);
    }

    /** A random text of the given number of digits. */
    public static String getNumRandom(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    /** A random number of the given number of digits. */
    public static int random(int length) {
        int min = (int) Math.pow(10, Math.max(length, 1) - 1);
        int max = (int) Math.min(Integer.MAX_VALUE, Math.pow(10, length));
        return min + RANDOM.nextInt(Math.max(max - min, 1));
    }
}
