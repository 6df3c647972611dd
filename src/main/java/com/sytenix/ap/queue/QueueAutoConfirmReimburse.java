package com.sytenix.ap.queue;

import cn.cerc.db.core.IHandle;

import com.sytenix.ap.queue.data.QueueAutoConfirmReimburseImplData;

/**
 * Declares one `send` call for a `QueueAutoConfirmReimburseImplData` message that may throw any
 * exception.
 */
public interface QueueAutoConfirmReimburse {
    void send(IHandle handle, QueueAutoConfirmReimburseImplData data) throws Exception;

}
