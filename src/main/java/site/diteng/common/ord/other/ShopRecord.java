package site.diteng.common.ord.other;

/**
 * One item picked on a selection page: its code and the quantity asked for.
 */
public class ShopRecord {
    private final String partCode;
    private final int num;

    public ShopRecord(String partCode, int num) {
        this.partCode = partCode;
        this.num = num;
    }

    public String getPartCode() {
        return partCode;
    }

    public int getNum() {
        return num;
    }
}
