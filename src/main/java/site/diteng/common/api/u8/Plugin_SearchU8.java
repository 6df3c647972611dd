package site.diteng.common.api.u8;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.plugins.Plugin;

import java.util.List;

/**
 * Customer plugin that passes documents to the corp's U8 system.
 */
public interface Plugin_SearchU8 extends Plugin {

    /**
     * Whether the document was already passed to U8 under one of the given U8 document kinds.
     */
    boolean isSyncToU8(IHandle handle, String tbNo, List<String> kinds);
}
