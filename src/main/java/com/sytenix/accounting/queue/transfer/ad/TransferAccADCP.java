/*
 * aransferAccData always returns null, so this handler supplies no queue source for any document.
 */
package com.sytenix.accounting.queue.transfer.ad;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;

@Component
public class TransferAccADCP implements ITransferAcc {

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        return null;
    }
}
