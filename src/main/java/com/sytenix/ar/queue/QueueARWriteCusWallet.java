/*
 * Contract for appending an ARWriteCusWalletData message under a handle.
 */
package com.sytenix.ar.queue;

import cn.cerc.db.core.IHandle;

import com.sytenix.ar.queue.data.ARWriteCusWalletData;

public interface QueueARWriteCusWallet {

    void appendMsg(IHandle handle, ARWriteCusWalletData data);

}
