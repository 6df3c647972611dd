package site.diteng.common.admin.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Document status; the ordinal is what Status_ stores (0 未生效, 1 已生效, 2 已送签, 3 已作废).
 */
public enum TBStatusEnum {
    未生效, 已生效, 已送签, 已作废;

    public static final Map<String, String> statusMap = new LinkedHashMap<>();

    static {
        for (TBStatusEnum item : values())
            statusMap.put(String.valueOf(item.ordinal()), item.name());
    }
}
