/*
 * Decides whether an AO document waits for manual transfer, and describes how it is transferred.
 * isToAcc returns true only when the header exists, its ToAcc_ is 1, and the source bean named by
 * aransferAccData does not transfer automatically. aransferAccData names QueueAccSourceAO_Default
 * and takes the temp group from the header's RDCode_.
 */
package com.sytenix.accounting.queue.transfer.ao;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.stock.entity.Tranc2hEntity;

/***
 * AO-其它入库 默认实现
 *
 */
@Component
public class TransferAccAO implements ITransferAcc {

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

        // SpringBean.get returns the registered component for the class, so the automatic-transfer
        // check uses that bean's own setting.
        QueueAccSource qSource = SpringBean.get(transferAccData.getSourceClass());

        return c2hOne.get().getToAcc_() == 1 && !qSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        TransferAccData transferAccData = new TransferAccData();
        transferAccData.setSourceClass(QueueAccSourceAO_Default.class);
        // The header is opened again here, so a missing document still yields data that has only
        // the source class and no temp group.
        EntityOne<Tranc2hEntity> c2hOne = EntityOne.open(handle, Tranc2hEntity.class, tbNo);
        if (c2hOne.isPresent()) {
            Tranc2hEntity entity = c2hOne.get();
            transferAccData.setTempGroup(entity.getRDCode_());
        }
        return transferAccData;
    }
}
