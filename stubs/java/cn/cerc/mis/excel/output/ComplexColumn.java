package cn.cerc.mis.excel.output;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of several fields shown together in one column, separated by a space.
 */
public class ComplexColumn extends Column {
    private String[] fields;

    public ComplexColumn(String[] fields, String name, int width) {
        super(fields.length > 0 ? fields[0] : "", name, width);
        this.fields = fields;
    }

    public String[] getFields() {
        return fields;
    }

    @Override
    public Object getValue() {
        List<String> items = new ArrayList<>();
        for (String field : fields) {
            if (getRecord() == null || !getRecord().exists(field))
                continue;
            String value = getRecord().getString(field);
            if (value != null && !value.isEmpty())
                items.add(value);
        }
        return String.join(" ", items);
    }

}
