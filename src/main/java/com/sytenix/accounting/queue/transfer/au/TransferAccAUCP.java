/*
 * Runs the same pending check as TransferAccAU against the same AU source, but gated on the AP
 * business module. When AP is not enabled for the handle, aransferAccData returns null. isToAccAP
 * then answers false even if the head's ToAcc_ is 1.
 */
package com.sytenix.accounting.queue.transfer.au;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.charge.entity.ChargeOfficeSupplyHEntity;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.config.BusinessModuleImpl;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.accounting.utils.FinanceTools;
import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class TransferAccAUCP implements ITransferAcc {

    @Override
    public boolean isToAccAP(IHandle handle, String tbNo) throws WorkingException {
        EntityOne<ChargeOfficeSupplyHEntity> entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo);
        if (entityH.isEmpty()) {
            return false;
        }
        TransferAccData accData = aransferAccData(handle, tbNo);
        // Null here means AP is disabled. The head has already been loaded by then, so a disabled
        // module still costs one lookup.
        if (accData == null) {
            return false;
        }
        QueueAccSource qAccSource = SpringBean.get(accData.getSourceClass());
        // && short-circuits, so isAutomaticTransfer is only consulted when ToAcc_ equals 1.
        return entityH.get().getToAcc_() == 1 && !qAccSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        // tbNo is not used. The result depends only on whether AP is enabled for this handle.
        if (!FinanceTools.isEnable(handle, BusinessModuleImpl.AP))
            return null;

        TransferAccData transferAccData = new TransferAccData();
        transferAccData.setSourceClass(QueueAccSourceAU_Default.class);
        return transferAccData;
    }
}
