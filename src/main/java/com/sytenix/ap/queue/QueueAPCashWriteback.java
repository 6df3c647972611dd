package com.sytenix.ap.queue;

import cn.cerc.db.core.IHandle;

import com.sytenix.ap.queue.data.QueueAPCashWritebackData;

/**
 * Pushes payment writeback data onto its queue for asynchronous processing.
 */
public interface QueueAPCashWriteback {

    /**
     * 向队列推送数据
     * @param handle
     * @param entity 数据
     */
    void appendMsg(IHandle handle, QueueAPCashWritebackData entity);
}
