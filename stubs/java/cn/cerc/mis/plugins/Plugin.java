package cn.cerc.mis.plugins;

import cn.cerc.db.core.IHandle;

/**
 * A customer-specific extension: a bean implementing an interface that extends this one. It serves the corp
 * whose number ends its class name ({@code ..._<corpNo>}) unless it answers otherwise.
 */
public interface Plugin {

    default boolean isEnabled(IHandle handle) {
        return PluginFactory.matchCorp(getClass(), handle);
    }

}
