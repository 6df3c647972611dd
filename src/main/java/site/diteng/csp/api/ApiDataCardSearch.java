package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * 数据卡片（有 @CardGroup 的服务）
 */
public interface ApiDataCardSearch {

    /**
     * @return 数据卡片：code_、name_、module_
     */
    DataSet execute(IHandle handle, DataSet dataIn);

}
