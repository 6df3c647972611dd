/*
 * Maps expense reimbursement documents to QueueAccSourceER_Default without setting a template
 * group. Unlike the other-outbound mapping, it does not read the document.
 */
package com.sytenix.accounting.queue.transfer.er;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.queue.transfer.ITransferAcc;
import site.diteng.common.accounting.queue.transfer.TransferAccData;

@Component
public class TransferAccER implements ITransferAcc {

    @Override
    public TransferAccData aransferAccData(IHandle handle, String tbNo) {
        TransferAccData data = new TransferAccData();
        // 定义单据抛转队列
        data.setSourceClass(QueueAccSourceER_Default.class);
        return data;
    }
}
