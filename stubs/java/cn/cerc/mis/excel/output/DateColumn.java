package cn.cerc.mis.excel.output;

public class DateColumn extends Column {

    public DateColumn() {
        super();
    }

    public DateColumn(String code, String name, int width) {
        super(code, name, width);
    }

    /** The date part (yyyy-MM-dd) of the value. */
    @Override
    public Object getValue() {
        String text = getString();
        return text.length() > 10 ? text.substring(0, 10) : text;
    }

}
