package com.sytenix.pa.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Closing state of a fixed-asset share; the ordinal is the stored Finish_ value.
 */
public enum WareFinish {
    未完成, 已完成, 已结案;

    public static String[] getNames() {
        WareFinish[] items = values();
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++)
            names[i] = items[i].name();
        return names;
    }

    public static Map<String, String> getItems() {
        Map<String, String> items = new LinkedHashMap<>();
        for (WareFinish item : values())
            items.put(String.valueOf(item.ordinal()), item.name());
        return items;
    }
}
