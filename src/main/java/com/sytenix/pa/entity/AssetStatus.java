/*
 * Lists asset states and maps between ordinals and names: an array of all names, an ordered map
 * from ordinal strings to names, and one name by ordinal. Every lookup is keyed by ordinal, so
 * reordering or inserting constants changes what each number means.
 */
package com.sytenix.pa.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum AssetStatus {
    可领用, 被领用, 已报废, 停用中, 已出售;

    private static final Logger log = LoggerFactory.getLogger(AssetStatus.class);

    public static void main(String[] args) {
        for (AssetStatus k : AssetStatus.values()) {
            log.info("{}-{}", k.ordinal(), k.name());
        }
        log.info(getName(1));
    }

    public static String[] getNames() {
        List<String> list = new ArrayList<>();
        for (AssetStatus k : AssetStatus.values()) {
            list.add(k.name());
        }
        String[] names = new String[list.size()];
        return list.toArray(names);
    }

    public static Map<String, String> getItems() {
        Map<String, String> items = new LinkedHashMap<>();
        for (AssetStatus item : values()) {
            items.put(String.valueOf(item.ordinal()), item.name());
        }
        return items;
    }

    public static String getName(int index) {
        // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException, since only five constants
        // exist.
        return AssetStatus.values()[index].toString();
    }
}
