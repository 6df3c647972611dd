/*
 * Fixed code tables for asset data, built anew on each call, so a caller may change its map
 * without affecting others.
 */
package site.diteng.common.admin.other;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.Lang;

/**
 * 资产管理的代码表：键为资料表中存的数值（文字形式）
 */
public class TypeSet {

    /**
     * @return 折旧方法，0 为未设置（不在表中）
     */
    public static Map<String, String> getDeprecationMethod() {
        // LinkedHashMap keeps insertion order, so lists show the entries by ascending code.
        Map<String, String> items = new LinkedHashMap<>();
        items.put("1", Lang.as("平均折旧"));
        items.put("2", Lang.as("工作量法"));
        items.put("3", Lang.as("双倍余额递减法"));
        items.put("4", Lang.as("年数总和法"));
        return items;
    }

    /**
     * @return 资产类型
     */
    public static Map<String, String> getAssetType() {
        Map<String, String> items = new LinkedHashMap<>();
        items.put("0", Lang.as("费用"));
        items.put("1", Lang.as("固定资产"));
        return items;
    }

}
