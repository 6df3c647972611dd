package site.diteng.common.ar.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.accounting.entity.CreateBillEnum;

/**
 * Rules of AR statements shared by the source documents.
 */
public class ArBook {

    /**
     * Before a source document is cancelled: how its AR statement came to be. A document in no statement
     * (or in a voided one) counts as 手动建立, so nothing is to be undone. A statement built by hand that
     * still holds the document stops a manual cancel: that statement is to be cancelled first.
     */
    public static CreateBillEnum verifyCR(IHandle handle, String billNo, String tbNo, boolean isAsync,
            String cusCode) throws DataValidateException {
        if (Utils.isEmpty(billNo))
            return CreateBillEnum.手动建立;
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select TBNo_,Status_,CreateType_ from %s", "crbillh");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", billNo).build();
        ds.openReadonly();
        if (ds.eof() || ds.getInt("Status_") == -1)
            return CreateBillEnum.手动建立;
        CreateBillEnum createType = CreateBillEnum.values()[ds.getInt("CreateType_")];
        if (createType == CreateBillEnum.手动建立 && !isAsync)
            throw new DataValidateException(String.format(Lang.as("单据 %s 已存在于应收对账单 %s 中，请先撤销对账单！"),
                    tbNo, billNo));
        return createType;
    }

}
