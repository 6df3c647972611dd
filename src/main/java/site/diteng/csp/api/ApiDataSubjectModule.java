package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * 数据卡片的模组
 */
public interface ApiDataSubjectModule {

    /**
     * @return 模组：module_code_、module_name_
     */
    DataSet execute(IHandle handle, DataSet dataIn);

}
