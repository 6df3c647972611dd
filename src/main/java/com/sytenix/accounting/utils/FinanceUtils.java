/*
 * Small finance helpers that round amount strings to two decimals and test whether strings are
 * empty.
 */
package com.sytenix.accounting.utils;

import cn.cerc.db.core.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FinanceUtils {

    public static final int FinanceScale = 2;

    /**
     * "12.345" becomes "12.35" with HALF_UP; null or empty input returns "", and a non-numeric
     * string makes the BigDecimal constructor throw NumberFormatException.
     */
    public static String scale(String amount) {
        if (Utils.isEmpty(amount))
            return "";
        BigDecimal dec = new BigDecimal(amount);
        return dec.setScale(FinanceScale, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Returns true for a null array, no arguments, or all entries null or ""; a single " " counts
     * as non-empty.
     */
    public static boolean isEmpty(String... array) {
        if (array == null) {
            return true;
        }
        for (String item : array) {
            if (item != null && item.length() > 0) {
                return false;
            }
        }
        return true;
    }
}
