/*
 * Writes an amount in capital Chinese numerals. convert rounds it to fen, handles zero and the
 * sign, then joins the yuan from integerPart with the jiao and fen digits. integerPart cuts the
 * yuan into four-digit sections from the right, and sectionText spells one section with its 零
 * rules.
 */
package site.diteng.common.accounting.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An amount in capital Chinese numerals as written on vouchers, e.g. 1234.5 gives
 * 壹仟贰佰叁拾肆元伍角整 and -8 gives 负捌元整.
 */
public class MoneyConvertToChinese {
    private static final String[] DIGITS = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
    private static final String[] UNITS = { "", "拾", "佰", "仟" };
    private static final String[] SECTIONS = { "", "万", "亿", "万亿" };

    public static String convert(double amount) {
        // Rounding half up to fen comes first: 0.005 becomes 0.01, which gives 壹分.
        BigDecimal value = BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP);
        if (value.signum() == 0)
            return "零元整";
        StringBuilder result = new StringBuilder();
        if (value.signum() < 0) {
            result.append("负");
            value = value.negate();
        }
        long yuan = value.longValue();
        int cents = value.subtract(BigDecimal.valueOf(yuan)).movePointRight(2).intValue();
        if (yuan > 0)
            result.append(integerPart(yuan)).append("元");
        int jiao = cents / 10;
        int fen = cents % 10;
        if (cents == 0) {
            result.append("整");
        } else {
            // With no jiao, a 零 goes in only when there are yuan before it: 10.05 gives 壹拾元零伍分,
            // but 0.05 gives just 伍分.
            if (jiao > 0)
                result.append(DIGITS[jiao]).append("角");
            else if (yuan > 0)
                result.append("零");
            if (fen > 0)
                result.append(DIGITS[fen]).append("分");
            else
                result.append("整");
        }
        return result.toString();
    }

    private static String integerPart(long value) {
        StringBuilder result = new StringBuilder();
        int section = 0;
        boolean needZero = false;
        while (value > 0) {
            // needZero tells the next, higher section to put 零 after its own text. It is set when
            // this section is below 1000 or a whole section was zero: 10005 gives 壹万零伍, and
            // 100000005 gives 壹亿零伍.
            int part = (int) (value % 10000);
            if (part != 0) {
                String text = sectionText(part) + SECTIONS[section];
                if (needZero)
                    text = text + "零";
                result.insert(0, text);
                needZero = part < 1000;
            } else if (result.length() > 0) {
                needZero = true;
            }
            value /= 10000;
            section++;
        }
        String text = result.toString();
        if (text.endsWith("零"))
            text = text.substring(0, text.length() - 1);
        return text;
    }

    private static String sectionText(int part) {
        StringBuilder result = new StringBuilder();
        boolean zero = false;
        for (int i = 3; i >= 0; i--) {
            // This takes the digit at place i: for part 1234 and i 2, 12.34 is cut to 12, which
            // leaves 2.
            int digit = (int) (part / Math.pow(10, i)) % 10;
            // Zeros before the first nonzero digit and zeros at the end add nothing, and a run of
            // inner zeros gives one 零: 1005 gives 壹仟零伍, and 1050 gives 壹仟零伍拾.
            if (digit == 0) {
                if (result.length() > 0)
                    zero = true;
                continue;
            }
            if (zero) {
                result.append("零");
                zero = false;
            }
            result.append(DIGITS[digit]).append(UNITS[i]);
        }
        return result.toString();
    }
}
