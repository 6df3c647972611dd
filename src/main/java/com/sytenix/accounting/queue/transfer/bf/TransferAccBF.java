/*
 * For an asset disposal document number, isToAccAP is true only when the header exists, its ToAcc_
 * equals 1, and the source bean named by aransferAccData reports automatic transfer as off.
 * aransferAccData always names QueueAccSourceBF_Default, so its null check never fires here.
 */
package com.sytenix.accounting.queue.transfer.bf;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;

import com.sytenix.pa.entity.WareBFHEntity;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class TransferAccBF implements ITransferAcc {

    @Override
    public boolean isToAccAP(IHandle handle, String tbNo) throws WorkingException {
        EntityOne<WareBFHEntity> entityH = EntityOne.open(handle, WareBFHEntity.class, new String[]{tbNo});
        if (entityH.isEmpty()) return false;

        TransferAccData transferAccData = aransferAccData(handle, tbNo);
        if (transferAccData == null) return false;

        // The source class is resolved to its Spring component, so that bean's isAutomaticTransfer
        // decides the result for this handle.
        QueueAccSource qAccSource = SpringBean.get(transferAccData.getSourceClass());
        return (entityH.get().getToAcc_() == 1) && !qAccSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        TransferAccData data = new TransferAccData();
        data.setSourceClass(QueueAccSourceBF_Default.class);
        return data;
    }
}
