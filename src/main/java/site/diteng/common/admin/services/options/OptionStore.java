/*
 * Reads and writes one option row per account, or per account and user, and code. read and write
 * share one filter: CorpNo_ of the handle, UserCode_ only when a user code is given, and Code_.
 * read falls back to the default when there is no row or the value is empty. write updates the
 * row, or appends one with its key fields, and then sets just the one field asked for. isTrue and
 * toInt parse the stored text.
 */
package site.diteng.common.admin.services.options;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * 帐套参数与用户参数的存取：每个参数类的简单类名即参数代码，值存于 s_corp_option / s_user_option，
 * 未设置时由参数类给出默认值。附加值（AttachedValue_）供带两个值的参数使用。
 */
public final class OptionStore {
    public static final String CORP_TABLE = "s_corp_option";
    public static final String USER_TABLE = "s_user_option";

    private OptionStore() {
    }

    /**
     * @return 当前帐套的参数值，未设置时返回 def
     */
    public static String getCorp(IHandle handle, String code, String def) {
        // A null user code leaves UserCode_ out of the filter; that alone separates account
        // options from user options.
        return read(handle, CORP_TABLE, null, code, "Value_", def);
    }

    /**
     * @return 当前帐套的参数附加值，未设置时返回 def
     */
    public static String getCorpAttached(IHandle handle, String code, String def) {
        return read(handle, CORP_TABLE, null, code, "AttachedValue_", def);
    }

    /**
     * @return 当前用户的参数值，未设置时返回 def
     */
    public static String getUser(IHandle handle, String code, String def) {
        // Reads always go to the user of the handle.
        return read(handle, USER_TABLE, handle.getUserCode(), code, "Value_", def);
    }

    public static void setCorp(IHandle handle, String code, String value) {
        write(handle, CORP_TABLE, null, code, "Value_", value);
    }

    public static void setCorpAttached(IHandle handle, String code, String value) {
        write(handle, CORP_TABLE, null, code, "AttachedValue_", value);
    }

    /**
     * Unlike getUser, the user code is passed in, so this can write the option of a user other
     * than the one logged in.
     */
    public static void setUser(IHandle handle, String userCode, String code, String value) {
        write(handle, USER_TABLE, userCode, code, "Value_", value);
    }

    /**
     * 开关参数：1、true、on 为开启
     */
    public static boolean isTrue(String value) {
        if (value == null)
            return false;
        String text = value.trim();
        // Trimmed and case-blind: " On " and "TRUE" give true, while "yes", "0" and null give
        // false.
        return "1".equals(text) || "true".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text);
    }

    public static int toInt(String value, int def) {
        // The text is trimmed before parsing, so " 12 " reads as 12.
        return Utils.strToIntDef(value == null ? null : value.trim(), def);
    }

    private static String read(IHandle handle, String table, String userCode, String code, String field,
            String def) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select %s from %s", field, table);
        var where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
        if (userCode != null)
            where.eq("UserCode_", userCode);
        where.eq("Code_", code).build();
        query.openReadonly();
        if (query.eof())
            return def;
        String value = query.getString(field);
        // An empty stored value counts as unset, so after setCorp(handle, code, "") getCorp
        // returns the default again.
        return Utils.isEmpty(value) ? def : value;
    }

    private static void write(IHandle handle, String table, String userCode, String code, String field,
            String value) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        var where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
        if (userCode != null)
            where.eq("UserCode_", userCode);
        where.eq("Code_", code).build();
        query.open();
        // A new row gets the same key fields the filter used, so the next read finds it.
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            if (userCode != null)
                query.setValue("UserCode_", userCode);
            query.setValue("Code_", code);
        } else {
            query.edit();
        }
        // Only the one field is set, so writing Value_ leaves AttachedValue_ of the same row as it
        // was, and the other way round.
        query.setValue(field, value);
        query.post();
    }

}
