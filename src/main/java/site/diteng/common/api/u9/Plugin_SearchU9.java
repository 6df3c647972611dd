package site.diteng.common.api.u9;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.plugins.Plugin;

/**
 * Customer plugin that passes a signed-off document to the corp's U9 system.
 */
public interface Plugin_SearchU9 extends Plugin {

    void syncToU9(IHandle handle, String tbNo, int status);
}
