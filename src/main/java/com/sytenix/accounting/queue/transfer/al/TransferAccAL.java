/*
 * Decides whether an AL document waits for manual transfer, and names the source class that builds
 * its voucher data. isToAcc loads the header, asks aransferAccData for the source class and
 * resolves that class as a Spring bean. It answers true only when the header's ToAcc_ is 1 and
 * that source does not transfer automatically.
 */
package com.sytenix.accounting.queue.transfer.al;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.stock.entity.Trand2h;

/***
 * AL-拆装单生成待抛转业务凭证队列 默认实现
 *
 */
@Component
public class TransferAccAL implements ITransferAcc {

    @Override
    public boolean isToAcc(IHandle handle, String tbNo) throws WorkingException {
        EntityOne<Trand2h> entityH = EntityOne.open(handle, Trand2h.class, tbNo);

        if (entityH.isEmpty()) {
            return false;
        }

        TransferAccData accData = aransferAccData(handle, tbNo);
        if (accData == null) {
            return false;
        }

        QueueAccSource qAccSource = SpringBean.get(accData.getSourceClass());

        return entityH.get().getToAcc_() == 1 && !qAccSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        TransferAccData transferAccData = new TransferAccData();
        // Only the source class is set here; no temp group is chosen for AL documents.
        transferAccData.setSourceClass(QueueAccSourceAL_Default.class);
        return transferAccData;
    }
}
