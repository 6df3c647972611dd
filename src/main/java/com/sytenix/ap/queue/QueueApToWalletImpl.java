package com.sytenix.ap.queue;

import cn.cerc.db.core.IHandle;

/**
 * Declares a single `append` call taking a handle, a document number and a double amount.
 */
public interface QueueApToWalletImpl {

	void append(IHandle handle, String tbNo, double amount);
}
