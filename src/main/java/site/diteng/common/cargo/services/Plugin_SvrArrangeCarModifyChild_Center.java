package site.diteng.common.cargo.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.plugins.Plugin;

import java.util.List;

/**
 * Plugin of the business center told that the settlement of car arrangements changed.
 */
public interface Plugin_SvrArrangeCarModifyChild_Center extends Plugin {

    void updateArrangeCar(IHandle handle, List<String> srcNos);
}
