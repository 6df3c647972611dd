/*
 * Declares an append operation that takes a handle and a topic and may throw WorkingException.
 */
package com.sytenix.cost.queue;

import cn.cerc.db.core.IHandle;

import site.diteng.common.admin.other.exception.WorkingException;

public interface QueueTFrmPaidRBToServiceImpl {
    public void append(IHandle handle, String topic) throws WorkingException;
}
