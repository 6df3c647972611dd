package site.diteng.common.pa.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.plugins.Plugin;

import java.util.List;

import site.diteng.common.pa.entity.WareShareDetailEntity;

/**
 * Customer plugin told of the monthly depreciation shares of the assets: added, changed, and
 * removed (by the UIDs of the share rows).
 */
public interface Plugin_SvrWareShareDetailCost extends Plugin {

    void append(IHandle handle, List<WareShareDetailEntity> items);

    void modify(IHandle handle, List<WareShareDetailEntity> items);

    void delete(IHandle handle, List<String> uids);
}
