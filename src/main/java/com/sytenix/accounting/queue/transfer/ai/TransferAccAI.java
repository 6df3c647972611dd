/*
 * Decides whether a retail return is waiting for a manual receivable transfer. isToAccAR loads the
 * header by tbNo, gets the voucher source named by aransferAccData from Spring, and answers true
 * only when the header's ToAcc_ is 1 and that source does not transfer automatically. A missing
 * header gives false.
 */
package com.sytenix.accounting.queue.transfer.ai;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.retail.entity.Tranb2h;

@Component
public class TransferAccAI implements ITransferAcc {

    @Override
    public boolean isToAccAR(IHandle handle, String tbNo) throws WorkingException {
        EntityOne<Tranb2h> b2hOne = EntityOne.open(handle, Tranb2h.class, tbNo);
        if (b2hOne.isEmpty()) {
            return false;
        }
        TransferAccData accData = aransferAccData(handle, tbNo);
        // aransferAccData here always returns a new object, so this null check is never taken in
        // this class.
        if (accData == null) {
            return false;
        }
        QueueAccSource qSource = SpringBean.get(accData.getSourceClass());
        // For example, with ToAcc_ = 1 and automatic transfer on, the result is false. Any ToAcc_
        // other than 1 also gives false.
        return b2hOne.get().getToAcc_() == 1 && !qSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        TransferAccData transferAccData = new TransferAccData();
        transferAccData.setSourceClass(QueueAccSourceAI_Default.class);
        return transferAccData;
    }
}
