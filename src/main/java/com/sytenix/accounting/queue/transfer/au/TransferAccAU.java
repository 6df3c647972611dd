/*
 * Transfer hook for AU documents that always names QueueAccSourceAU_Default as the voucher source.
 * isToAccAP loads the head and gets that source bean through aransferAccData and SpringBean. It
 * answers true only when the head's ToAcc_ is 1 and the source does not transfer automatically.
 */
package com.sytenix.accounting.queue.transfer.au;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.charge.entity.ChargeOfficeSupplyHEntity;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class TransferAccAU implements ITransferAcc {

    @Override
    public boolean isToAccAP(IHandle handle, String tbNo) throws WorkingException {
        EntityOne<ChargeOfficeSupplyHEntity> entityH = EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo);
        // A missing head answers false before any source bean is looked up.
        if (entityH.isEmpty()) {
            return false;
        }
        TransferAccData accData = aransferAccData(handle, tbNo);
        // aransferAccData in this class never returns null, so this check only matters if it is
        // overridden.
        if (accData == null) {
            return false;
        }
        QueueAccSource qAccSource = SpringBean.get(accData.getSourceClass());
        return entityH.get().getToAcc_() == 1 && !qAccSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        TransferAccData transferAccData = new TransferAccData();
        transferAccData.setSourceClass(QueueAccSourceAU_Default.class);
        return transferAccData;
    }
}
