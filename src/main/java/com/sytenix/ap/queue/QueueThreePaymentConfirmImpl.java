package com.sytenix.ap.queue;

import cn.cerc.db.core.IHandle;

/**
 * Declares one `append` call taking a handle and three document numbers: `tbNo`, `arNo` and
 * `apNO`.
 */
public interface QueueThreePaymentConfirmImpl {

	void append(IHandle handle, String tbNo, String arNo, String apNO);
}
