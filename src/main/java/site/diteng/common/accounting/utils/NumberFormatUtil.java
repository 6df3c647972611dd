package site.diteng.common.accounting.utils;

import java.text.DecimalFormat;

/**
 * Amounts shown on the dashboard cards: thousands separated, two decimals.
 */
public class NumberFormatUtil {

    public static String formatNum(double value) {
        return new DecimalFormat("#,##0.00").format(value);
    }
}
