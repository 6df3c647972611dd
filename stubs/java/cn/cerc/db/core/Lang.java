package cn.cerc.db.core;

import java.util.Map;

/** Texts shown to users. The program speaks one language, so a text is its own translation. */
public class Lang {

    public static String as(String text) {
        return text;
    }

    /** The names of an enum's items, keyed as the given map is; the map itself is the translation. */
    public static Map<String, String> get(Class<?> clazz, Map<String, String> items) {
        return items;
    }

    /** The text of a code within a language group; the given text is the translation. */
    public static String get(Object group, String code, String text) {
        return text;
    }
}
