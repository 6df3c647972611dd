/*
 * Decides whether an asset change document counts as already transferred to accounting, and names
 * the queue source that builds its voucher. aransferAccData names QueueAccSourcePZ_Default only
 * when the PA business module is enabled. isToAcc depends on that result, so when the module is
 * disabled it returns false for every document.
 */
package com.sytenix.accounting.queue.transfer.pz;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.pa.entity.WarePzhEntity;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.BusinessModuleImpl;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class TransferAccPZ implements ITransferAcc {

    @Override
    public boolean isToAcc(IHandle handle, String tbNo) throws WorkingException {
        // The result is true only when the header exists, the module is enabled, To_acc_ equals 1,
        // and the source reports automatic transfer as off for this handle.
        EntityOne<WarePzhEntity> entityH = EntityOne.open(handle, WarePzhEntity.class, tbNo);
        if (entityH.isEmpty()) {
            return false;
        }
        WarePzhEntity wareItem = entityH.get();
        TransferAccData transferAccData = aransferAccData(handle, tbNo);
        if (transferAccData == null) {
            return false;
        }
        // The source class is resolved to its Spring bean so that its isAutomaticTransfer can be
        // checked for this handle.
        QueueAccSource qSource = SpringBean.get(transferAccData.getSourceClass());
        return wareItem.getTo_acc_().intValue() == 1 && !qSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        // Returns null when the PA module is disabled, so callers must check for null, as isToAcc
        // does.
        boolean isEnable = FinanceTools.isEnable(handle, BusinessModuleImpl.PA);
        if (!isEnable) {
            return null;
        }
        TransferAccData transferAccData = new TransferAccData();
        transferAccData.setSourceClass(QueueAccSourcePZ_Default.class);
        return transferAccData;
    }

}
