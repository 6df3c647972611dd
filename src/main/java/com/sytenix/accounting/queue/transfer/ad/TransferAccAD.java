/*
 * Maps every completion receipt to QueueAccSourceAD_Default, ignoring handle and document number;
 * each call returns new TransferAccData with only the source class set.
 */
package com.sytenix.accounting.queue.transfer.ad;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;

@Component
public class TransferAccAD implements ITransferAcc {

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        TransferAccData transferAccData = new TransferAccData();
        transferAccData.setSourceClass(QueueAccSourceAD_Default.class);
        return transferAccData;
    }
}
