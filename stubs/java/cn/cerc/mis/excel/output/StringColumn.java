package cn.cerc.mis.excel.output;

public class StringColumn extends Column {

    public StringColumn() {
        super();
    }

    public StringColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public Object getValue() {
        return getString();
    }

}
