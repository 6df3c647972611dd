/*
 * Declares one operation, append, taking a handle, a paCode and a carCode.
 */
package com.sytenix.ap.services;

import cn.cerc.db.core.IHandle;

public interface QueueArrangeCarPayeeImpl {

    void append(IHandle handle, String paCode, String carCode);
}
