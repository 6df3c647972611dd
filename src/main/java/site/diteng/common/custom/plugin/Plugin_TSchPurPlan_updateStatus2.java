package site.diteng.common.custom.plugin;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.plugins.Plugin;

import site.diteng.common.cash.entity.APCashApplyBEntity;
import site.diteng.common.cash.entity.APCashApplyHEntity;

/**
 * Customer plugin checking the amounts of a payment application before it is confirmed.
 */
public interface Plugin_TSchPurPlan_updateStatus2 extends Plugin {

    void checkAmount(IHandle handle, EntityMany<APCashApplyBEntity> body, EntityOne<APCashApplyHEntity> head)
            throws DataException;
}
