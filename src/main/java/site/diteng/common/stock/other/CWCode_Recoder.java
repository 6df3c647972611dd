package site.diteng.common.stock.other;

/**
 * One warehouse of a warehouse choice list: code, name, and whether it is the chosen one.
 */
public class CWCode_Recoder {
    private final String code;
    private final String name;
    private boolean selected;

    public CWCode_Recoder(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
