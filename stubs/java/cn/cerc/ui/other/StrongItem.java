package cn.cerc.ui.other;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A "name: value" line with the value in bold, as in a page's totals section. */
public class StrongItem extends UIComponent {
    private String name;
    private Object value;

    public StrongItem(UIComponent owner) {
        super(owner);
        setRootLabel("div");
    }

    public String getName() {
        return name;
    }

    public StrongItem setName(String name) {
        this.name = name;
        return this;
    }

    public Object getValue() {
        return value;
    }

    public StrongItem setValue(Object value) {
        this.value = value;
        return this;
    }

    @Override
    public StrongItem setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void outputChildren(HtmlWriter html) {
        html.print(htmlEncode(name == null ? "" : name) + "：<strong>" + htmlEncode(format(value)) + "</strong>");
        super.outputChildren(html);
    }

    private static String format(Object value) {
        if (value == null)
            return "";
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15)
                return String.valueOf((long) d);
            return new java.math.BigDecimal(d).setScale(4, java.math.RoundingMode.HALF_UP).stripTrailingZeros()
                    .toPlainString();
        }
        return String.valueOf(value);
    }
}
