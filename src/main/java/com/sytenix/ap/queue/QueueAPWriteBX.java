package com.sytenix.ap.queue;

import cn.cerc.db.core.IHandle;

import com.sytenix.ap.queue.data.APWriteBXData;

/**
 * Pushes reimbursement writeback data onto its queue for asynchronous processing.
 */
public interface QueueAPWriteBX {

    /**
     * 向队列推送数据
     * @param handle
     * @param data  数据
     */
    void appendMsg(IHandle handle, APWriteBXData data);
}
