/*
 * Decides, for a purchase receipt number, whether it still needs a manual voucher transfer. It
 * also names QueueAccSourceAB_Default as the source for it. isToAccAP first builds the transfer
 * data and then resolves the source bean from its class.
 */
package com.sytenix.accounting.queue.transfer.ab;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.pur.entity.Trana2h;

@Component
public class TransferAccAB implements ITransferAcc {

    @Override
    public boolean isToAccAP(IHandle handle, String tbNo) throws WorkingException {
        // An unknown document number yields false before any transfer data is built.
        EntityOne<Trana2h> a2hOne = EntityOne.open(handle, Trana2h.class, tbNo);
        if (a2hOne.isEmpty()) {
            return false;
        }

        TransferAccData transferAccData = aransferAccData(handle, tbNo);
        if (transferAccData == null) {
            return false;
        }
        QueueAccSource qAccSource = SpringBean.get(transferAccData.getSourceClass());
        // True only when the header's ToAcc_ is exactly 1 and the source is not set to transfer
        // automatically. For example, ToAcc_ 1 with automatic transfer off gives true.
        return a2hOne.get().getToAcc_() == 1 && !qAccSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        TransferAccData data = new TransferAccData();
        data.setSourceClass(QueueAccSourceAB_Default.class);
        EntityOne<Trana2h> b2hOne = EntityOne.open(handle, Trana2h.class, tbNo);
        if (b2hOne.isPresent()) {
            Trana2h entity = b2hOne.get();
            // The header's RDCode_ becomes the template group, empty when absent. If the header is
            // missing, the group is never set.
            data.setTempGroup(entity.getRDCode_().orElse(""));
        }
        return data;
    }
}
