package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * 帐套参数
 */
public interface ApiVineOptions {

    /**
     * 保存当前帐套的参数（Code_、Value_）
     */
    DataSet saveOption(IHandle handle, DataRow headIn);

}
