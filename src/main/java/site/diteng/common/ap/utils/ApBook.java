package site.diteng.common.ap.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.accounting.entity.CreateBillEnum;

/**
 * Checks of a source document against its payable statement (cpbillh).
 */
public class ApBook {

    /**
     * How the statement of a source document being taken back was made: a statement made with the
     * document (随单生成) is taken back after it; a statement made by hand (or any other way) that is
     * already confirmed keeps its documents, unless the call comes from the statement itself
     * (isAsync). No statement counts as made by hand.
     */
    public static CreateBillEnum verifyCP(IHandle handle, String billNo, String tbNo, boolean isAsync, String supCode)
            throws DataValidateException {
        if (Utils.isEmpty(billNo))
            return CreateBillEnum.手动建立;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CreateType_,Status_,SupCode_ from %s", "cpbillh");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", billNo);
        where.build();
        query.setMaximum(1);
        query.openReadonly();
        if (query.eof())
            return CreateBillEnum.手动建立;
        int createType = query.getInt("CreateType_");
        CreateBillEnum result = createType >= 0 && createType < CreateBillEnum.values().length
                ? CreateBillEnum.values()[createType] : CreateBillEnum.手动建立;
        if (result != CreateBillEnum.随单生成 && !isAsync && query.getInt("Status_") == 1)
            throw new DataValidateException(String.format(Lang.as("单据 %s 已在生效的应付对账单 %s 中，请先撤销对账单"), tbNo, billNo));
        return result;
    }
}
