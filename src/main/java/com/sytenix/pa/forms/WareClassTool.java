/*
 * Fetches asset classes through the local class-name service and returns a map from Code_ to
 * ClassName_. If the service fails, it throws a RuntimeException carrying the service's message.
 */
package com.sytenix.pa.forms;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

import java.util.Map;

import site.diteng.common.sign.FinanceServices;

public class WareClassTool {

    public static Map<String, String> getClassNameMap(IHandle handle) {
        ServiceSign svr = FinanceServices.SvrWareClass.getClassName.callLocal(handle);
        if (svr.isFail())
            throw new RuntimeException(svr.message());
        return svr.dataOut().toMap("Code_", "ClassName_");
    }

}
