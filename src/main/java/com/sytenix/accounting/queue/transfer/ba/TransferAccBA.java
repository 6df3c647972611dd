/*
 * Transfer hook for BA documents that always names QueueAccSourceBA_Default as the voucher source,
 * whatever the handle or document number. It overrides only aransferAccData, so every other
 * ITransferAcc behaviour comes from the interface.
 */
package com.sytenix.accounting.queue.transfer.ba;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;

@Component
public class TransferAccBA implements ITransferAcc {

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        TransferAccData transferAccData = new TransferAccData();
        transferAccData.setSourceClass(QueueAccSourceBA_Default.class);
        return transferAccData;
    }
}
