package site.diteng.common.pdm.utils;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.admin.services.options.OptionStore;

/**
 * Master data helpers: the account and accounting object of a bank account, the object types
 * (table objtype, codes nested by prefix), and whether users only see the object types granted to
 * them (corp option EnableUserAccredit).
 */
public class PdmTools {

    /** Whether users only see the customers and suppliers of the object types granted to them. */
    public static boolean enableUserAccredit(IHandle handle) {
        return OptionStore.isTrue(OptionStore.getCorp(handle, "EnableUserAccredit", "0"));
    }

    /** The account code (AccCode_) of a bank or cash account. */
    public static String getAccCodeByCode(IHandle handle, String code) throws DataValidateException {
        return openBank(handle, code).getString("AccCode_");
    }

    /** The accounting object code (ObjCode_) of a bank or cash account. */
    public static String getObjCodeByCode(IHandle handle, String code) throws DataValidateException {
        return openBank(handle, code).getString("ObjCode_");
    }

    /**
     * Fills dataOut with the object types under the given one (Code_, Name_, ShortName_), ordered by
     * the given field; all types when none is given.
     */
    public static void getObjTypeList(IHandle handle, DataSet dataOut, String objType, String orderField) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "objtype");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        if (!Utils.isEmpty(objType))
            where.like("Code_", objType, SqlWhere.LinkOptionEnum.Right).neq("Code_", objType);
        where.build();
        String order = Utils.isEmpty(orderField) || !orderField.matches("\\w+") ? "Code_" : orderField;
        query.add("order by " + order + ",Code_");
        query.openReadonly();
        dataOut.appendDataSet(query);
    }

    private static MysqlQuery openBank(IHandle handle, String code) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select AccCode_,ObjCode_ from %s", "scmbank");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("Code_", code);
        where.build();
        query.openReadonly();
        if (query.eof())
            throw new DataValidateException(String.format(Lang.as("银行账户 %s 不存在"), code));
        return query;
    }
}
