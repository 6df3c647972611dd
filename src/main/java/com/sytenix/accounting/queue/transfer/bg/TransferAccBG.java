/*
 * Decides whether a purchase return header still awaits voucher transfer and names the queue
 * source that builds its voucher. isToAccAP loads the header, gets the transfer data from
 * aransferAccData, looks up that source bean and checks its automatic-transfer setting.
 */
package com.sytenix.accounting.queue.transfer.bg;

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
public class TransferAccBG implements ITransferAcc {

    @Override
    public boolean isToAccAP(IHandle handle, String tbNo) throws WorkingException {
        EntityOne<Trana2h> a2hOne = EntityOne.open(handle, Trana2h.class, tbNo);
        if (a2hOne.isEmpty()) {
            return false;
        }
        TransferAccData transferAccData = aransferAccData(handle, tbNo);
        if (transferAccData == null) {
            return false;
        }
        QueueAccSource qSource = SpringBean.get(transferAccData.getSourceClass());
        // True only when the header's ToAcc_ is 1 and the source is not set to transfer
        // automatically.
        return (a2hOne.get().getToAcc_() == 1) && !qSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        TransferAccData data = new TransferAccData();

        data.setSourceClass(QueueAccSourceBG_Default.class);
        EntityOne<Trana2h> b2hOne = EntityOne.open(handle, Trana2h.class, tbNo);
        if (b2hOne.isPresent()) {
            Trana2h entity = b2hOne.get();
            // The template group is the header's RDCode_, or empty when it has none; a missing
            // header leaves the group unset.
            data.setTempGroup(entity.getRDCode_().orElse(""));
        }
        return data;
    }

}
