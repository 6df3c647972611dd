/*
 * Reports whether a sales return waits for manual transfer, and which queue source and template
 * group handle it. Unlike TransferAccAGCR, aransferAccData here checks no module switch and never
 * returns null. isToAccAR therefore depends only on the header flag and the source's automatic
 * setting.
 */
package com.sytenix.accounting.queue.transfer.ag;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityOne;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.retail.entity.Tranb2h;
import site.diteng.common.stock.entity.Tranb1hEntity;

@Component
public class TransferAccAG implements ITransferAcc {

    @Override
    public boolean isToAccAR(IHandle handle, String tbNo) throws WorkingException {
        var b2hOne = EntityOne.open(handle, Tranb2h.class, tbNo);
        if (b2hOne.isEmpty()) {
            return false;
        }
        var transferAccData = this.aransferAccData(handle, tbNo);
        if (transferAccData == null) {
            return false;
        }
        QueueAccSource qSource = SpringBean.get(transferAccData.getSourceClass());
        return b2hOne.get().getToAcc_() == 1
                && !qSource.isAutomaticTransfer(handle);
    }

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        var data = new TransferAccData();
        data.setSourceClass(QueueAccSourceAG_Default.class);
        var b1hOne = EntityOne.open(handle, Tranb1hEntity.class, tbNo);
        if (b1hOne.isPresent()) {
            data.setTempGroup(b1hOne.get().getRDCode_().orElse(""));
        }
        return data;
    }
}
