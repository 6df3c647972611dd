package com.sytenix.ap.queue;

import cn.cerc.db.core.IHandle;

/**
 * Pushes a document number and status flag onto its payment queue.
 */
public interface QueueAPToThreePaymentImpl {

    /**
     * 向队列推送数据
     * @param handle
     * @param tbNo 业务单号
     * @param isStatus
     */
    void append(IHandle handle, String tbNo, boolean isStatus);
}
