/*
 * Links other-outbound documents to QueueAccSourceBO_Default and decides whether a document is
 * waiting for manual transfer confirmation. aransferAccData names that source class and uses the
 * head's RDCode_ as the template group. isToAcc returns true only when the head exists, its ToAcc_
 * flag is 1, and the source does not transfer automatically for this handle.
 */
package com.sytenix.accounting.queue.transfer.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.stock.entity.Tranc2hEntity;

@Component
public class TransferAccBO implements ITransferAcc {

    @Override
    public boolean isToAcc(IHandle handle, String tbNo) throws WorkingException {
        EntityOne<Tranc2hEntity> c2hOne = EntityOne.open(handle, Tranc2hEntity.class, tbNo);
        if (c2hOne.isEmpty()) {
            return false;
        }
        TransferAccData transferAccData = aransferAccData(handle, tbNo);
        if (transferAccData == null) {
            return false;
        }

        // 传入对应的QueueAccSource判断是否自动抛转而不需要人工确认
        QueueAccSource qSource = SpringBean.get(transferAccData.getSourceClass());
        // For example, ToAcc_ 1 with automatic transfer on gives false, and ToAcc_ 0 gives false
        // in every case.
        return (c2hOne.get().getToAcc_() == 1) && !qSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        TransferAccData transferAccData = new TransferAccData();
        transferAccData.setSourceClass(QueueAccSourceBO_Default.class);

        EntityOne<Tranc2hEntity> c2hOne = EntityOne.open(handle, Tranc2hEntity.class, tbNo);
        // When the head is missing, the source class is still set but the template group stays
        // unset.
        if (c2hOne.isPresent()) {
            Tranc2hEntity entity = c2hOne.get();
            transferAccData.setTempGroup(entity.getRDCode_());
        }
        return transferAccData;
    }
}
