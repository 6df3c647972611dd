package site.diteng.common.my.forms.ui.utils;

import java.util.Locale;

/**
 * The kind of a file by its name, and the icon shown for it.
 */
public class FileIcon {

    private static String ext(String fileName) {
        if (fileName == null)
            return "";
        String name = fileName.replaceAll("[?#].*$", "");
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static boolean isImage(String fileName) {
        return switch (ext(fileName)) {
        case "jpg", "jpeg", "png", "gif", "bmp", "webp" -> true;
        default -> false;
        };
    }

    /** The icon of the file's kind (images/file_&lt;kind&gt;.svg). */
    public static String getIcon(String fileName) {
        String kind = switch (ext(fileName)) {
        case "pdf" -> "pdf";
        case "doc", "docx" -> "word";
        case "xls", "xlsx", "csv" -> "excel";
        case "zip", "rar", "7z" -> "zip";
        case "jpg", "jpeg", "png", "gif", "bmp", "webp" -> "image";
        default -> "other";
        };
        return "images/file_" + kind + ".svg";
    }
}
