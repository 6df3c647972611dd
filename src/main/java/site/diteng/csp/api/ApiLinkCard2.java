package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * 帐套互联（客户帐套与供应商帐套）
 */
public interface ApiLinkCard2 {

    /**
     * 按 CusCode_ 或 SupCode_ 查互联关系，每行 CusCode_、SupCode_
     */
    DataSet Download(IHandle handle, DataRow headIn);

}
