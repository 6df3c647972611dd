package site.diteng.common.my.services;

/**
 * What a file link is filed under (key1, key2) and what it carries (data0..data3); as a filter or
 * as new values only the parts set count.
 */
public class FileLink {
    private String key1;
    private String key2;
    private String data0;
    private String data1;
    private String data2;
    private String data3;

    public FileLink key1(String value) {
        this.key1 = value;
        return this;
    }

    public FileLink key2(String value) {
        this.key2 = value;
        return this;
    }

    public FileLink data0(String value) {
        this.data0 = value;
        return this;
    }

    public FileLink data1(String value) {
        this.data1 = value;
        return this;
    }

    public FileLink data2(String value) {
        this.data2 = value;
        return this;
    }

    public FileLink data3(String value) {
        this.data3 = value;
        return this;
    }

    /** The set parts, by column name (key1_, ..., data3_). */
    java.util.Map<String, String> values() {
        java.util.Map<String, String> items = new java.util.LinkedHashMap<>();
        if (key1 != null)
            items.put("key1_", key1);
        if (key2 != null)
            items.put("key2_", key2);
        if (data0 != null)
            items.put("data0_", data0);
        if (data1 != null)
            items.put("data1_", data1);
        if (data2 != null)
            items.put("data2_", data2);
        if (data3 != null)
            items.put("data3_", data3);
        return items;
    }
}
