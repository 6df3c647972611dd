/*
 * Maps a Pascal field name to the lower-case form used by the detail tables.
 */
package site.diteng.common.accounting.services.book;

/**
 * 明细账表的栏位名：总账栏位名（InitAmount_）换成小写加底线（init_amount_）
 */
final class SmallField {

    private SmallField() {
    }

    static String of(String name) {
        if ("UpdateDate_".equals(name))
            return "update_time_";
        // YM_ needs its own case, because the general rule would give y_m_.
        if ("YM_".equals(name))
            return "ym_";
        StringBuilder sb = new StringBuilder();
        // The trailing underscore is dropped, the name is split at capitals, and one underscore is
        // put back, so InitAmount_ becomes init_amount_.
        String base = name.endsWith("_") ? name.substring(0, name.length() - 1) : name;
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            if (Character.isUpperCase(c)) {
                // No underscore goes before the first letter.
                if (i > 0)
                    sb.append('_');
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('_').toString();
    }
}
