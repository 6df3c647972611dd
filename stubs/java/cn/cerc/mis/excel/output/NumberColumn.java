package cn.cerc.mis.excel.output;

import java.math.BigDecimal;

public class NumberColumn extends Column {

    public NumberColumn() {
        super();
    }

    public NumberColumn(String code, String name, int width) {
        super(code, name, width);
        setAlign("right");
    }

    /** The number, shown without trailing zeros; an empty or non-numeric value shows as is. */
    @Override
    public Object getValue() {
        String text = getString();
        if (text.isEmpty())
            return "";
        try {
            BigDecimal value = new BigDecimal(text.trim());
            if (value.signum() == 0)
                return "0";
            return value.stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return text;
        }
    }

    public double getNumber() {
        String text = getString();
        try {
            return text.isEmpty() ? 0 : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

}
