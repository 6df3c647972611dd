package cn.cerc.mis.excel.output;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A column showing the text of its value from a list of options (value to text).
 */
public class OptionColumn extends Column {
    private final Map<String, String> items = new LinkedHashMap<>();

    public OptionColumn() {
        super();
    }

    public OptionColumn(String code, String name, int width) {
        super(code, name, width);
    }

    public Map<String, String> getItems() {
        return items;
    }

    @Override
    public Object getValue() {
        String value = getString();
        return items.getOrDefault(value, value);
    }

}
