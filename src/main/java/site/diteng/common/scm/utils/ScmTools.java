package site.diteng.common.scm.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;

import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.ScmServices;

/**
 * Accounting data of a supplier, read through the supplier service.
 */
public class ScmTools {

    /** The supplier's account code (AccCode_), empty when it has none of its own. */
    public static String getAccCode(IHandle handle, String supCode) throws SupNotFindException, ServiceExecuteException {
        return download(handle, supCode).getString("AccCode_");
    }

    /** The supplier's accounting object code (ObjCode_). */
    public static String getObjCode(IHandle handle, String supCode) throws SupNotFindException, ServiceExecuteException {
        return download(handle, supCode).getString("ObjCode_");
    }

    private static DataRow download(IHandle handle, String supCode) throws SupNotFindException, ServiceExecuteException {
        ServiceSign svr = ScmServices.TAppSupInfo.Download.callLocal(handle, DataRow.of("Code_", supCode));
        if (svr.isFail())
            throw new SupNotFindException(supCode);
        return svr.elseThrow().head();
    }
}
